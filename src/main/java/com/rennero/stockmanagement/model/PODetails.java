package com.rennero.stockmanagement.model;

import java.util.Date;
import java.util.List;

import lombok.Data;

/** A purchase order to raise: its header and its items. */
@Data
public class PODetails {
  private String poCorrelationId;
  private Long supplierId;
  private String poRemarks;
  private Date expiryDate;
  private List<POItemDetails> itemDetails;
}
