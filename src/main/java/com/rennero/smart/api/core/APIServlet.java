/*
 * Dispatches API calls by path. init reads the resource definitions once into a map keyed by
 * resource name. Each GET or POST resolves the resource and its handler class and checks the
 * version and orderBy. It then creates a fresh handler by reflection and passes it an APIRequest
 * and an APIResponse. The request's connection is closed in finally, which rolls back anything the
 * handler did not commit.
 */
package com.rennero.smart.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIErrorCodes;

/**
 * The API dispatcher: /{version}/{resource}[/{id}]. The resources come from the resource definition
 * file (init-param "resources"). GET goes to a new instance of the resource's read handler, POST to a
 * new instance of its save handler; the request's connection is closed afterwards.
 */
public class APIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Map<String, Resource> resources = new HashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public void init() throws ServletException {
		String file = getInitParameter("resources");
		try (InputStream in = getServletContext().getResourceAsStream(file)) {
			// The file must be a JSON object mapping resource names to definition maps; any
			// failure reading or parsing it stops the servlet from starting.
			Map<String, Map<String, Object>> definitions = new ObjectMapper().readValue(in, Map.class);
			for (Map.Entry<String, Map<String, Object>> d : definitions.entrySet()) {
				resources.put(d.getKey(), new Resource(d.getKey(), d.getValue()));
			}
		} catch (Exception e) {
			throw new ServletException("API resource definitions not read: " + file, e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		dispatch(req, resp, true);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		dispatch(req, resp, false);
	}

	private void dispatch(HttpServletRequest req, HttpServletResponse resp, boolean read)
			throws ServletException, IOException {
		String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
		// Path info /v1/items/42 gives [v1, items, 42]. Only two or three segments can name a
		// resource; any other count leaves resource null and the call gets 404.
		Resource resource = path.length == 2 || path.length == 3 ? resources.get(path[1]) : null;
		String handler = resource == null ? null : read ? resource.getReadHandler() : resource.getSaveHandler();
		APIResponse apiResponse = new APIResponse(resp);
		String orderBy = read ? req.getParameter("orderBy") : null; // a POST body is read as JSON, not as parameters
		// The handler test comes first, so path[0] is never read on an empty path. The version
		// must be v followed by digits, such as v1.
		if (handler == null || !path[0].matches("v\\d+")) {
			apiResponse.writeError(HttpServletResponse.SC_NOT_FOUND, APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
					null, "No such resource: " + req.getPathInfo());
			return;
		}
		// Only one word, optionally followed by asc or desc in any case, passes, such as "name
		// DESC"; "name, id" gets 400.
		if (orderBy != null && !orderBy.matches("(?i)\\w+(\\s+(asc|desc))?")) {
			apiResponse.writeError(HttpServletResponse.SC_BAD_REQUEST, APIErrorCodes.Errors.INVALID_REQUEST_DATA,
					"orderBy", "Invalid orderBy");
			return;
		}
		APIRequest apiRequest = new APIRequest(req, path[0], resource, path.length == 3 ? path[2] : null);
		try {
			// Each call gets its own handler instance, so no handler state is shared between
			// requests; the class needs an accessible no-argument constructor.
			Object instance = Class.forName(handler).newInstance();
			if (read) {
				((DefaultAPIRead) instance).processRequest(apiRequest, apiResponse);
			} else {
				((DefaultAPISave) instance).processRequest(apiRequest, apiResponse);
			}
		} catch (ReflectiveOperationException e) {
			throw new ServletException("API handler not made: " + handler, e);
		} finally {
			// Runs even when the handler throws, so uncommitted work is rolled back and the
			// connection released.
			apiRequest.close();
		}
	}
}
