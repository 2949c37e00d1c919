/*
 * Answers a read request: status 200 is set, processRead streams the rows of the root segment's
 * query to the serializer, and the request is committed. ModelDefinitionException and
 * IllegalArgumentException become a 400 error body, and any other failure is logged and becomes a
 * 500; the serializer is closed on both paths, and an IOException from closing is only logged. A
 * read by id writes a single object named by the singular of the resource id, with no count or
 * Content-Range; any other read writes an array followed by a summary. The protected methods read
 * the apiRequest field that processRequest sets first.
 */
package com.rennero.smart.api.handler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.javalite.common.Inflector;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

/**
 * The read of a resource (GET): by default the rows of its source, narrowed by search parameters,
 * ordered and paged, written as {"resource":[...], count, total_records, ...}.
 */
public class DefaultAPIRead {

	private static final Logger LOGGER = Logger.getLogger("DefaultAPIRead.class");

	private APIRequest apiRequest;

	public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
		this.apiRequest = apiRequest;
		try {
			// A successful read keeps this 200, and writeError is given its own status.
			apiResponse.setStatus(HttpServletResponse.SC_OK);
			try {
				processRead(apiRequest, apiResponse);
				apiRequest.commit();
			} catch (ModelDefinitionException | IllegalArgumentException e) {
				apiResponse.writeError(HttpServletResponse.SC_BAD_REQUEST, APIErrorCodes.Errors.INVALID_REQUEST_DATA,
						null, e.getMessage());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Read failed: " + apiRequest, e);
				apiResponse.writeError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, null, e.getMessage());
			}
			// Runs after a success or an error body alike; an IOException here lands in the outer
			// catch.
			apiResponse.getSerializer().close();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Answer not sent: " + apiRequest, e);
		}
	}

	protected void processRead(APIRequest apiRequest, APIResponse apiResponse)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {
		SerializerInterface serializer = apiResponse.getSerializer();
		Resource resource = getFilteredResource();
		Segment segment = resource.getRootSegment();
		// A null fields array means every attribute is shown.
		String[] fields = segment.getAttributeNamesToShow(apiRequest.getFields());
		List<Search> searchList = getSearchCriteriaList();
		int page = apiRequest.getPage(), limit = apiRequest.getLimit();
		boolean isArray = !apiRequest.isSearchById();
		// For example, a resource with id "items" is written as "item" when read by id.
		String name = isArray ? resource.getId() : Inflector.singularize(resource.getId());
		// Without an explicit order the rows are sorted by the id attribute, so the pages stay
		// stable.
		String orderBy = apiRequest.getOrderBy() == null ? segment.getIdAttributeName() : apiRequest.getOrderBy();
		ResourceDataAccessor accessor = new ResourceDataAccessor(getConnection());
		ResultSet rs = null;
		try {
			rs = accessor.findAll(segment.getSelectQuery(), null, searchList, orderBy, page, limit);
			// An empty result writes only the NO_RECORDS error body, still with status 200, and
			// the count query is skipped.
			if (!rs.next()) {
				serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
				return;
			}
			int count = 0, totalRecords = 0;
			serializer.writeRecordStart(name);
			if (isArray) {
				serializer.writeArrayStart();
				// The count query runs only for array reads, and only once at least one row
				// exists.
				totalRecords = accessor.getCount(segment.getSelectQuery(), null, searchList);
				setContentRange(page, limit, totalRecords, apiResponse);
			}
			// The first row was already taken by the next() check, so the loop writes before it
			// advances.
			do {
				serializer.writeRecord(rs, segment, fields, apiRequest.getTenantTimeZoneId(), false);
				serializer.writeRecordEnd(name);
				count++;
			} while (rs.next());
			if (isArray) {
				serializer.writeArrayEnd();
				// The page count rounds up: 25 records with limit 10 give (25 + 9) / 10 = 3.
				serializer.writeSummary(count, totalRecords, page, limit, (totalRecords + limit - 1) / limit);
			}
			serializer.writeRecordEnd(name);
		} finally {
			// rs is still null when findAll threw.
			DBUtils.closeResultSet(rs);
		}
	}

	/** The request's connection: the same on every call, closed after the request. */
	protected Connection getConnection() {
		return apiRequest.getConnection();
	}

	/** A criterion per request parameter named after an attribute, and the id of an id read. */
	protected List<Search> getSearchCriteriaList() {
		// The id criterion is added first, so it is bound as search0.
		Segment segment = apiRequest.getResource().getRootSegment();
		List<Search> searchList = new ArrayList<>();
		if (apiRequest.isSearchById()) {
			String idName = segment.getIdAttributeName();
			searchList.add(new Search(idName, segment.getAttributes().get(idName), apiRequest.getId()));
		}
		// Each attribute given as a request parameter adds a criterion, and an operator prefix is
		// parsed by Search; for example, ?price=gt:10 filters on q.price > the value.
		for (Map.Entry<String, String> attribute : segment.getAttributes().entrySet()) {
			String value = apiRequest.getParameter(attribute.getKey());
			if (value != null) {
				searchList.add(new Search(attribute.getKey(), attribute.getValue(), value));
			}
		}
		return searchList;
	}

	/** The request's resource, once every requested field is known to it. */
	protected Resource getFilteredResource() throws ModelDefinitionException {
		Resource resource = apiRequest.getResource();
		String[] fields = apiRequest.getFields();
		if (fields != null) {
			for (String field : fields) {
				// A single unknown field fails the whole read with 400 before any query runs.
				if (!resource.getRootSegment().getAttributes().containsKey(field)) {
					throw new ModelDefinitionException("Unknown field: " + field);
				}
			}
		}
		return resource;
	}

	/** Content-Range: first-last/total, e.g. 21-25/25 for page 3 of 10 with 25 rows. */
	protected void setContentRange(int page, int limit, int totalRecords, APIResponse apiResponse) {
		int start = APIUtils.getStartPosition(page, limit);
		apiResponse.setHeader("Content-Range",
				(start + 1) + "-" + Math.min(start + limit, totalRecords) + "/" + totalRecords);
	}
}
