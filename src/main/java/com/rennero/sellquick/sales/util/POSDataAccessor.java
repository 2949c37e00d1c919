package com.rennero.sellquick.sales.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.Search;

/** Reads the rows of a sales query that takes the parameter :salesManId, filtered, ordered and paged. */
public final class POSDataAccessor {

	private POSDataAccessor() {
	}

	/** Ordered by orderBy, or by the id attribute when it is null. */
	public static ResultSet findAll(List<Search> searchList, String orderBy, int page, int limit,
			String idAttributeName, String query, String salesManId, Connection con) throws SQLException {
		return new ResourceDataAccessor(con).findAll(query, Collections.<String, Object>singletonMap("salesManId",
				salesManId), searchList, orderBy == null ? idAttributeName : orderBy, page, limit);
	}

	public static int getCount(List<Search> searchList, String query, String salesManId, Connection con)
			throws SQLException {
		return new ResourceDataAccessor(con).getCount(query,
				Collections.<String, Object>singletonMap("salesManId", salesManId), searchList);
	}
}
