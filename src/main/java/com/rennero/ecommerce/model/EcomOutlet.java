package com.rennero.ecommerce.model;

import lombok.Setter;
import lombok.ToString;

/**
 * An outlet of the stock look-up: its name, SAM customer id and the URL of its web reporter.
 */
@ToString
@Setter
public class EcomOutlet {

	private String outletName;
	private String customerId;
	private String domainUrl;
}
