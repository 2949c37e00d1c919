package com.rennero.ecommerce.queryGen;

/**
 * The item queries of one database dialect. getQuery gives the select list and FROM clause without
 * "select"; getCountQuery leaves its derived table open for the caller's filters and ") t".
 */
public interface QueryGenInterface {

	void setVersion(String version);

	String getQuery(String isLocationSpec);

	String getCountQuery(String isLocationSpec);

	String getGroupBy();

	String getTimeStampValue(String timeStamp);

	String getLogQuery();

	String getCustomerIdQuery();
}
