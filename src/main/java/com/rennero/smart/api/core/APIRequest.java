package com.rennero.smart.api.core;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.metamodel.Resource;

/**
 * One API call, /{version}/{resource}[/{id}], with its parameters, its JSON body and the one
 * database connection of the request (opened on first use, autocommit off, closed by the dispatcher).
 */
public class APIRequest {

	private final HttpServletRequest request;
	private final String version;
	private final Resource resource;
	private final String id;
	private Object body;
	private Connection connection;

	public APIRequest(HttpServletRequest request, String version, Resource resource, String id) {
		this.request = request;
		this.version = version;
		this.resource = resource;
		this.id = id;
	}

	public String getAPIVersion() {
		return version;
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/** 1-based, default 1. */
	public int getPage() {
		String page = getParameter("page");
		return page == null ? 1 : Integer.parseInt(page);
	}

	/** Default 50. */
	public int getLimit() {
		String limit = getParameter("limit");
		return limit == null ? 50 : Integer.parseInt(limit);
	}

	/** The comma list of the fields parameter, or null. */
	public String[] getFields() {
		String fields = getParameter("fields");
		return fields == null ? null : fields.trim().split("\\s*,\\s*");
	}

	/** An attribute name, optionally followed by asc or desc (checked by the dispatcher), or null. */
	public String getOrderBy() {
		return getParameter("orderBy");
	}

	public boolean isSearchById() {
		return id != null;
	}

	public String getId() {
		return id;
	}

	public Resource getResource() {
		return resource;
	}

	public String getTenantTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

	public String getPathInfo() {
		return request.getPathInfo();
	}

	/** The JSON body: a Map for one record, a List for many. */
	public Object getBody() throws IOException {
		if (body == null) {
			body = new ObjectMapper().readValue(request.getReader(), Object.class);
		}
		return body;
	}

	public boolean isBulkOperation() {
		try {
			return getBody() instanceof List;
		} catch (IOException e) {
			return false;
		}
	}

	public Connection getConnection() {
		try {
			if (connection == null) {
				connection = ConnectionUtil.getConnection();
				connection.setAutoCommit(false);
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException("No database connection", e);
		}
	}

	public void commit() throws SQLException {
		if (connection != null) {
			connection.commit();
		}
	}

	public void rollback() {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			// the connection is closed next
		}
	}

	/** Rolls back what was not committed and closes the connection. */
	public void close() {
		rollback();
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			// already closed
		}
		connection = null;
	}

	@Override
	public String toString() {
		return request.getMethod() + " " + request.getRequestURI()
				+ (request.getQueryString() == null ? "" : "?" + request.getQueryString());
	}
}
