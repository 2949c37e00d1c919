package com.rennero.smart.api.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The error codes of the API. Each code gives its JSON error body, e.g.
 * {"error":{"message":"No records available","code":"4410"}}.
 */
public class APIErrorCodes {

	public enum Errors {
		INVALID_REQUEST_DATA("4000", "Invalid request data"),
		UNABLE_TO_PROCESS_REQUEST("4220", "Unable to process request"),
		NO_RECORDS("4410", "No records available"),
		INTERNAL_PROCESSING_ERROR("5000", "Internal processing error");

		private final String code;
		private final String message;

		Errors(String code, String message) {
			this.code = code;
			this.message = message;
		}

		/** The JSON error body with this code, the message and, when given, the field. */
		public String toJson(String field, String text) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("message", text == null ? message : text);
			error.put("code", code);
			if (field != null) {
				error.put("field", field);
			}
			try {
				return new ObjectMapper().writeValueAsString(Collections.singletonMap("error", error));
			} catch (JsonProcessingException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			return toJson(null, message);
		}
	}
}
