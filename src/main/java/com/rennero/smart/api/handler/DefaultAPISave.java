package com.rennero.smart.api.handler;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

/**
 * The save of a resource (POST): the JSON body (one record, or an array of them) is validated against
 * the resource's required fields and created, all in one transaction; the answer is {"id": ...} with
 * status 201, or the error body with 400 (invalid data) or 500, after a rollback.
 */
public class DefaultAPISave {

	private static final Logger LOGGER = Logger.getLogger("DefaultAPISave.class");

	private APIRequest apiRequest;

	@SuppressWarnings("unchecked")
	public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
		this.apiRequest = apiRequest;
		try {
			try {
				Object body = apiRequest.getBody();
				List<Object> records = apiRequest.isBulkOperation() ? (List<Object>) body
						: Collections.singletonList(body);
				beforeValidate();
				List<String> ids = new ArrayList<>();
				for (Object record : records) {
					if (!(record instanceof Map)) {
						throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, null,
								"A JSON object is expected");
					}
					RequestData requestData = new RequestData((Map<String, Object>) record);
					validate(requestData);
					beforeCreate(requestData);
					ids.add(create(new ResourceDataAccessor(getConnection()), requestData));
				}
				apiRequest.commit();
				apiResponse.setStatus(HttpServletResponse.SC_CREATED);
				apiResponse.getSerializer().writeRaw(new ObjectMapper().writeValueAsString(
						Collections.singletonMap("id", apiRequest.isBulkOperation() ? ids : ids.get(0))));
			} catch (InvalidRequestDataException e) {
				apiRequest.rollback();
				apiResponse.writeError(HttpServletResponse.SC_BAD_REQUEST, e.getError(), e.getField(), e.getMessage());
			} catch (IOException e) {
				apiRequest.rollback();
				apiResponse.writeError(HttpServletResponse.SC_BAD_REQUEST, APIErrorCodes.Errors.INVALID_REQUEST_DATA,
						null, e.getMessage());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Save failed: " + apiRequest, e);
				apiRequest.rollback();
				apiResponse.writeError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, null, e.getMessage());
			}
			apiResponse.getSerializer().close();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Answer not sent: " + apiRequest, e);
		}
	}

	private void validate(RequestData requestData) throws InvalidRequestDataException {
		for (String field : apiRequest.getResource().getRequired()) {
			if (requestData.get(field) == null) {
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, field,
						field + " is required");
			}
		}
	}

	protected void beforeValidate() throws InvalidRequestDataException {
	}

	protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
	}

	/** A resource without a save handler of its own has nothing to create. */
	protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, null,
				"No save for " + apiRequest.getResource().getId());
	}

	/** The resource's named SQL, from its definition. */
	protected Map<String, String> getSaveQueries() {
		return apiRequest.getResource().getSaveQueries();
	}

	/** The request's connection (autocommit off): the same on every call, closed after the request. */
	protected Connection getConnection() {
		return apiRequest.getConnection();
	}
}
