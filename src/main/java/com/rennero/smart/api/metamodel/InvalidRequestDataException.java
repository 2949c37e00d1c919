/*
 * Carries an API error code and, when one applies, the offending field; the save handler puts both
 * into the error body together with the message.
 */
package com.rennero.smart.api.metamodel;

import com.rennero.smart.api.util.APIErrorCodes;

/** Request data a save cannot take; answered with status 400 and the error's JSON body. */
public class InvalidRequestDataException extends Exception {

	private static final long serialVersionUID = 1L;

	private final APIErrorCodes.Errors error;
	private final String field;

	public InvalidRequestDataException(APIErrorCodes.Errors error, String field, String message) {
		super(message);
		this.error = error;
		this.field = field;
	}

	/**
	 * Uses the cause's message as its own and leaves the field null.
	 */
	public InvalidRequestDataException(APIErrorCodes.Errors error, Throwable cause) {
		super(cause.getMessage(), cause);
		this.error = error;
		this.field = null;
	}

	public APIErrorCodes.Errors getError() {
		return error;
	}

	public String getField() {
		return field;
	}
}
