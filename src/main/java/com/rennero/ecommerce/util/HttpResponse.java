package com.rennero.ecommerce.util;

/**
 * The body of an HTTP answer.
 */
public class HttpResponse {

	private final String response;

	public HttpResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
