/*
 * Wraps the servlet response of one API call. The constructor fixes the JSON content type, the
 * serializer is created on first use and then reused, and writeError replaces any buffered output
 * with an error body.
 */
package com.rennero.smart.api.core;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import com.rennero.smart.api.serializer.JSONSerializer;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

/** The answer of an API call, written as JSON. */
public class APIResponse {

	private final HttpServletResponse response;
	private SerializerInterface serializer;

	public APIResponse(HttpServletResponse response) {
		this.response = response;
		response.setContentType("application/json;charset=UTF-8");
	}

	public SerializerInterface getSerializer() {
		if (serializer == null) {
			serializer = new JSONSerializer(response);
		}
		return serializer;
	}

	public ServletResponse getResponse() {
		return response;
	}

	public void setStatus(int status) {
		response.setStatus(status);
	}

	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	/** Replaces what was written so far (if nothing was sent yet) with the error body. */
	public void writeError(int status, APIErrorCodes.Errors error, String field, String message) throws IOException {
		// Once committed, the status and headers are already sent, so the error is dropped rather
		// than appended to partial output.
		if (response.isCommitted()) {
			return;
		}
		// resetBuffer discards unsent body bytes but keeps the headers, including the content type
		// set in the constructor.
		response.resetBuffer();
		response.setStatus(status);
		getSerializer().writeRaw(error.toJson(field, message));
	}
}
