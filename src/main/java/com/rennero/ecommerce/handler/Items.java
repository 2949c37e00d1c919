/*
 * Reads item records for the user behind the request's auth token and writes them out as one paged
 * JSON document. processRead builds the list of columns to read, resolves the user, splits the
 * columns with separateFields, queries through AccessDataUtil and hands the rows to constructMap.
 * constructMap groups rows by itemId: the first row of an item builds its map in addData, and each
 * later row only adds a stock entry through putData and addStock. The mainFields and subFields
 * lists are instance state that separateFields sets, so it must run before any row is read.
 */
package com.rennero.ecommerce.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.ecommerce.util.AccessDataUtil;
import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.serializer.SerializerInterface;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class Items extends DefaultAPIRead {
	private static final Logger LOGGER = Logger.getLogger("Items.class");
	private static final String ITEM_ID = "itemId";
	private static final String ITEM_NAME = "itemName";
	private static final String LOCATION_ID = "locationId";
	private static final String SHORT_NAME = "shortName";
	private static final String DESCRIPTION = "description";
	private static final String DETAILED_DESCRIPTION = "detailedDescription";
	private static final String WEIGHT = "weightGrams";
	private static final String APPLIES_ONLINE = "appliesOnline";
	private static final String CATEGORY1 = "Cat1"; // category
	private static final String CATEGORY2 = "Cat2"; // sub category1
	private static final String CATEGORY3 = "Cat3"; // sub category2
	private static final String CATEGORY4 = "Cat4";
	private static final String CATEGORY5 = "Cat5";
	private static final String CATEGORY6 = "Cat6";
	private static final String CATEGORY7 = "Cat7";
	private static final String CATEGORY8 = "Cat8";
	private static final String CATEGORY9 = "Cat9";
	private static final String CATEGORY10 = "Cat10";

	private static final String UOM = "uom";
	private static final String REPACK_VALUE = "repackValue";
	private static final String SUB_ITEM_APPLIES_ONLINE = "subItemAppliesOnline";

	private static final String STOCK = "stock";
	private static final String BUFFER_STOCK = "bufferStock";
	private static final String SUPPLIER_NAME = "supplierName";
	private static final String MRP = "mrp";
	private static final String SALE_PRICE = "salePrice";

	private static final String TAX_PERCENTAGE = "taxPercentage";
	private static final String ITEM_REFERENCE_CODE = "itemReferenceCode";

	private static final String ITEM_PRODUCT_TYPE = "itemProductType";

	private static final String ITEM_TAX_TYPE = "itemTaxType";
	private static final String OUTLET_ID = "outletId";
	private static final String COUNT = "count";
	private static final String TOTAL_RECORDS = "total_records";
	private static final String CURRENT_PAGE = "current_page";
	private static final String PER_PAGE = "per_page";
	private static final String TOTAL_PAGES = "total_pages";
	private static final String ERROR = "error";
	private static final String MESSAGE = "message";
	private static final String ITEM_TIMESTAMP = "itemTimeStamp";

	private static final String IBARU = "iBarU";

	private static final String MANUFACTURER_NAME = "manufacturer";
	private static final String ITEM_EAN_CODE = "itemEANcode";
	private static final String HSN_CODE = "hsnCode";
	private static final String PACKING = "packing";
	private static final String FREE_QTY = "freeQty";
	private static final String PURCHASE_PRICE = "purchasePrice";
	private static final String DISCOUNT_TYPE = "discountType";
	private static final String DISCOUNT = "discount";
	private static final String OTHERS = "others";
	private static final String RECOMMENDED = "recommended";
	private static final String VARIANT_NAME = "variantName";
	private static final String ALIAS_CODE = "aliasCode";

	private static final String MIN_QTY = "min_Qty";
	private static final String MAX_QTY = "max_Qty";
	private static final String REORDER_QTY = "reOrderQty";

	private static final String LENGTH = "length";
	private static final String BREADTH = "breadth";
	private static final String HEIGHT = "height";
	private static final String SHELF = "shelf";
	private static final String BOX = "box";
	private static final String RACK = "rack";
	private static final String WEIGHTS = "weight";
	private static final String FOOD_TYPE = "foodType";
	private static final String TAXID = "taxId";
	private static final String IMGURL = "imageUrl";
	private static final String DECIMALSALLOWED = "decimalsAllowed";

	/**
	 * Default columns for every version; each name is used both as the ResultSet column label in
	 * getObject and as the JSON key in the output.
	 */
	String fields[] = { ITEM_ID, ITEM_NAME, LOCATION_ID, SHORT_NAME, DESCRIPTION, DETAILED_DESCRIPTION, WEIGHT, STOCK,
			BUFFER_STOCK, SUPPLIER_NAME, MRP, SALE_PRICE, TAX_PERCENTAGE,
			ITEM_REFERENCE_CODE, CATEGORY1, CATEGORY2, CATEGORY3, CATEGORY4, CATEGORY5,CATEGORY6, CATEGORY7,CATEGORY8,CATEGORY9,CATEGORY10, ITEM_TIMESTAMP, APPLIES_ONLINE,
			ITEM_PRODUCT_TYPE, ITEM_TAX_TYPE, OUTLET_ID, IBARU, MANUFACTURER_NAME, ITEM_EAN_CODE,
			HSN_CODE, PACKING, FREE_QTY, PURCHASE_PRICE, DISCOUNT_TYPE, DISCOUNT, OTHERS, RECOMMENDED, VARIANT_NAME,
			LENGTH, BREADTH, HEIGHT, WEIGHTS, SHELF, BOX, RACK,FOOD_TYPE,TAXID,IMGURL,DECIMALSALLOWED };
	/**
	 * Appended only for v2 requests. supplierName and shortName are also in fields, so they end up
	 * in the list twice, but each put on the same map key overwrites the earlier one, so the JSON
	 * shows each once.
	 */
	String fieldsV2[] = { REPACK_VALUE, UOM, SUB_ITEM_APPLIES_ONLINE, ALIAS_CODE,SUPPLIER_NAME,
	         MIN_QTY, MAX_QTY, REORDER_QTY,  SHORT_NAME };
	/**
	 * Column names for the current request; separateFields splits it into mainFields, read once
	 * per item, and subFields, read once per stock row.
	 */
	List<String> fieldList = new ArrayList<>();
	List<String> mainFields;
	List<String> subFields;

	@Override
	protected void processRead(APIRequest apiRequest, APIResponse apiResponse)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {
		Map<String, Object> responseData = new LinkedHashMap<String, Object>();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		String version = apiRequest.getAPIVersion();
		LOGGER.log(Level.INFO, "Version :::: " + version);

		addFields(fieldList, fields);
		if ("v2".equalsIgnoreCase(version)) {
			addFields(fieldList, fieldsV2);
		}
		Connection connection = getConnection();
		SerializerInterface serializer = apiResponse.getSerializer();
		List<Search> searchList = getSearchCriteriaList();

		String authToken = apiRequest.getHeader("X-Auth-Token");
		Boolean selectAll = false;
		if (apiRequest.getParameter("selectAll") != null)
			selectAll = Boolean.parseBoolean(apiRequest.getParameter("selectAll"));

		ResultSet resultSet = null;
		// Defaults to 50 when no limit parameter is given; a non-numeric value throws
		// NumberFormatException before any query runs.
		int limit = Integer
				.parseInt(apiRequest.getParameter("limit") == null ? "50" : apiRequest.getParameter("limit"));
		int page = apiRequest.getPage();
		int totalRecords = 0;
		int count = 0;
		String userId = null;
		String isLocationSpec;
		try {
			userId = EcommerceUtil.getEcommerceUser(authToken, connection);

			// A fixed token value maps to the user id stockLookUp whatever getEcommerceUser
			// returned.
			if ("<STOCK_LOOKUP_TOKEN>".equalsIgnoreCase(authToken)) {
				userId = "stockLookUp";
			}
			LOGGER.log(Level.INFO, "userid ::::: " + userId);

			// An unknown token gets a 403 and returns early; the finally block still closes the
			// serializer.
			if (userId == null) {
				ServletResponse servletResponse = apiResponse.getResponse();
				if (servletResponse instanceof HttpServletResponse) {
					HttpServletResponse hres = (HttpServletResponse) servletResponse;
					hres.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}

			}

			// Requested fields replace the whole list, v2 extras included; Arrays.asList gives a
			// fixed-size list that is only read from here on.
			if (apiRequest.getFields() != null) {
				fields = apiRequest.getFields();
				fieldList = Arrays.asList(fields);

			}

			// Only a value of "Y" keeps locationId as an item-level field.
			isLocationSpec = EcommerceUtil.getIsLocationSpec(userId, connection);
			separateFields(isLocationSpec);

			// Id searches get an error map and no query is run.
			if (apiRequest.isSearchById()) {
				responseData.put(ERROR, data);
				data.put(MESSAGE, "Id search not supported");
			} else {
				resultSet = AccessDataUtil.findAll(searchList, apiRequest.getOrderBy(), apiRequest.getPage(), limit,
						userId, connection, selectAll, version);

				totalRecords = AccessDataUtil.getCount(searchList, userId, connection, selectAll, version);

				// Rows left from this page onward, for example 120 records, limit 50 and page 3
				// give 120 - 100 = 20; page 1 gives 120, which the put below caps at 50.
				count = totalRecords - (page - 1) * limit;

				responseData.putAll(constructMap(resultSet, apiRequest));

				// constructMap adds an error key when no rows came back, and then no paging keys
				// are written.
				if (!responseData.containsKey(ERROR)) {
					responseData.put(COUNT, count <= limit ? count : limit);
					responseData.put(TOTAL_RECORDS, totalRecords);
					responseData.put(CURRENT_PAGE, apiRequest.getPage());
					responseData.put(PER_PAGE, limit);
					// For example, 120 records with limit 50 give 3 pages, and 100 give 2.
					responseData.put(TOTAL_PAGES, ((totalRecords + limit - 1) / limit));
				}
				setContentRange(apiRequest.getPage(), apiRequest.getLimit(), totalRecords, apiResponse);
			}
			// The map is turned into JSON here and written as raw text through the serializer.
			String json = getJson(responseData);

			serializer.writeRaw(json);
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			serializer.close();

		}
	}

	private void addFields(List<String> fieldList, String[] fields) {
		for (String field : fields) {
			fieldList.add(field);
		}

	}

	/**
	 * Fields in the long test are item-level and go to mainFields; appliesOnline goes to both
	 * lists, so it appears on the item and on each stock entry. Any other field becomes a
	 * stock-entry field.
	 */
	private void separateFields(String isLocationSpec) {
		mainFields = new ArrayList<String>();
		subFields = new ArrayList<String>();// stock.....
		for (String field : fieldList) {
			if (field.equals(ITEM_ID) || field.equals(ITEM_NAME) || field.equals(DESCRIPTION)
					|| field.equals(DETAILED_DESCRIPTION) || field.equals(SHORT_NAME) || field.equals(WEIGHT)
					|| field.equals(APPLIES_ONLINE) || field.equals(ITEM_PRODUCT_TYPE) || field.equals(ITEM_TAX_TYPE)
					|| field.equals(IBARU) || field.equals(MANUFACTURER_NAME)
					|| (field.equals(LOCATION_ID) && "Y".equals(isLocationSpec)) || field.equals(LENGTH)
					|| field.equals(BREADTH) || field.equals(HEIGHT) || field.equals(WEIGHTS) || field.equals(RACK)
					|| field.equals(SHELF) || field.equals(BOX)
					|| field.equals(FOOD_TYPE) || field.equals(TAXID) || field.equals(IMGURL) || field.equals(DECIMALSALLOWED)) {
				mainFields.add(field);
				if (field.equals(APPLIES_ONLINE)) {
					subFields.add(field);
				}
			} else {
				// locationId is left out unless the user is location specific
				if (!field.equals(LOCATION_ID)) {
					subFields.add(field);
				}
			}
		}
	}

	/**
	 * A LinkedHashMap keyed by itemId keeps items in the order their first row arrives, and rows
	 * of one item need not be adjacent. With no rows the result is an error map with code 4410;
	 * otherwise the item list goes under the resource id as key.
	 */
	private Map<String, Object> constructMap(ResultSet resultSet, APIRequest apiRequest) throws SQLException {
		Map<String, Object> responseData = new LinkedHashMap<String, Object>();
		Map<String, Map<String, Object>> mapOfItems = new LinkedHashMap<String, Map<String, Object>>();
		List<Map<String, Object>> listItems = new ArrayList<>();
		String resourceId = apiRequest.getResource().getId();
		while (resultSet.next()) {
			String itemKey = resultSet.getString(ITEM_ID);
			if (mapOfItems.get(itemKey) == null) {
				addData(mapOfItems, resultSet);
			} else {
				putData(mapOfItems, resultSet, itemKey);
			}
		}
		listItems.addAll(mapOfItems.values());
		if (listItems.isEmpty()) {
			Map<String, Object> empty = new LinkedHashMap<String, Object>();
			responseData.put(ERROR, empty);
			empty.put(MESSAGE, "No records available");
			empty.put("code", "4410");
		} else {
			responseData.put(resourceId, listItems);
		}
		return responseData;
	}

	/**
	 * A new ObjectMapper is made on each call and writes the map into a StringWriter.
	 */
	private String getJson(Map<String, Object> responseData) throws IOException {
		StringWriter writer = new StringWriter();
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.writeValue(writer, responseData);
		return writer.toString();
	}

	/**
	 * Builds one stock entry holding the subFields values of the current row and appends it to the
	 * item's stock list.
	 */
	private void addStock(ResultSet resultSet, List<Map<String, Object>> list) throws SQLException {
		Map<String, Object> stockEntry = new LinkedHashMap<>();
		for (String field : subFields) {
			Object value = resultSet.getObject(field);
			stockEntry.put(field, getEscapedValue(value));
		}
		list.add(stockEntry);

	}

	/**
	 * Handles the first row seen for an item: reads every mainFields column, then starts the stock
	 * list from this same row.
	 */
	private void addData(Map<String, Map<String, Object>> mapOfItems, ResultSet resultSet) throws SQLException {

		Map<String, Object> data = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> list = new ArrayList<>();
		for (String field : mainFields) {
			Object value = resultSet.getObject(field);
			// iBarU is written only when positive; its value must parse as an integer, since a
			// null or non-numeric value throws here.
			boolean isIbarUReq = (IBARU.equals(field) && Integer.parseInt(value.toString()) > 0);
			if (isIbarUReq || !IBARU.equals(field)) {
				data.put(field, getEscapedValue(value));
			}
			if (ITEM_PRODUCT_TYPE.equals(field)) {
				// Product type 103 adds a productSet, which AccessDataUtil loads with a further
				// query for each such item.
				if (value != null && "103".equals(value.toString())) {
					data.put("productSet", AccessDataUtil.getItemProdset(resultSet.getObject(ITEM_ID).toString(), getConnection()));
				}
			}
		}
		// With no sub fields there is no stock key at all, and putData then adds nothing for later
		// rows.
		if (!subFields.isEmpty()) {
			addStock(resultSet, list);
			data.put(STOCK, list);
		}
		mapOfItems.put(resultSet.getString(ITEM_ID), data);
	}

	/**
	 * Strings come back through toString and every other value is returned as it is.
	 */
	private Object getEscapedValue(Object value) {
		if (value instanceof String) {
			return value == null ? null : value.toString();
		}
		return value;
	}

	/**
	 * Handles later rows of an item already in the map by appending one more stock entry to its
	 * existing list; the put stores the same list back under stock.
	 */
	private void putData(Map<String, Map<String, Object>> mapOfItems, ResultSet resultSet, String key)
			throws SQLException {
		List<Map<String, Object>> list = (List<Map<String, Object>>) mapOfItems.get(key).get(STOCK);
		if (!subFields.isEmpty()) {
			addStock(resultSet, list);
			mapOfItems.get(key).put(STOCK, list);
		}
	}

}
