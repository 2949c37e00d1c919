/*
 * Runs the e-commerce item reads: findAll gives one page of items and getCount their number. Both
 * get the dialect from getQueryGen by the configured database type, the user's location through
 * EcommerceUtil, the filters from getWhere and the parameters from bind. findAll also records each
 * read through log. getItemProdset separately lists a product set's items as maps of itemId and
 * quantity.
 */
package com.rennero.ecommerce.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.rennero.ecommerce.queryGen.QueryGenInterface;
import com.rennero.ecommerce.queryGen.QueryMSSQL;
import com.rennero.ecommerce.queryGen.QueryMySQL;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.Search;

/**
 * The item reads of the e-commerce API, through the query generator of the configured database.
 * Every ? of the generated query takes the user's location; without selectAll only items that
 * apply online are read.
 */
public final class AccessDataUtil {

	private static final Logger LOGGER = Logger.getLogger("AccessDataUtil.class");

	private AccessDataUtil() {
	}

	public static ResultSet findAll(List<Search> search, String orderBy, int page, int limit, String userId,
			Connection con, Boolean selectAll, String version) throws SQLException {
		QueryGenInterface queryGen = getQueryGen(version);
		String query = queryGen.getQuery(EcommerceUtil.getIsLocationSpec(userId, con));
		// The select joins the generator's query, the filters, the group by, the order by (itemId
		// when orderBy is null) and the paging of ResourceDataAccessor.
		PreparedStatement ps = con.prepareStatement("select " + query + getWhere(search, selectAll)
				+ queryGen.getGroupBy() + " order by " + (orderBy == null ? "itemId" : orderBy)
				+ ResourceDataAccessor.getPaging(page, limit));
		// The statement closes when the returned result set is closed, so the caller must close
		// that result set.
		ps.closeOnCompletion();
		bind(ps, query, search, EcommerceUtil.getLocationId(userId, con), queryGen);
		// The read is logged before the query runs, so a failing query still leaves a log row.
		log(con, queryGen, userId, version, page, limit, search, selectAll);
		return ps.executeQuery();
	}

	public static int getCount(List<Search> search, String userId, Connection con, Boolean selectAll, String version)
			throws SQLException {
		QueryGenInterface queryGen = getQueryGen(version);
		String query = queryGen.getCountQuery(EcommerceUtil.getIsLocationSpec(userId, con));
		// The closing ) t ends the derived table that getCountQuery leaves open, after the filters
		// are appended.
		try (PreparedStatement ps = con.prepareStatement(query + getWhere(search, selectAll) + ") t")) {
			bind(ps, query, search, EcommerceUtil.getLocationId(userId, con), queryGen);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** The items of a product set (product type 103) with their quantities. */
	public static Object getItemProdset(String itemId, Connection con) throws SQLException {
		List<Map<String, Object>> set = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement(
				"select setItemId as itemId, setQty as quantity from item_prodset where itemId = ? order by setItemId")) {
			ps.setString(1, itemId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("itemId", rs.getObject(1));
					row.put("quantity", rs.getObject(2));
					set.add(row);
				}
			}
		}
		return set;
	}

	private static QueryGenInterface getQueryGen(String version) {
		// Database type 2 selects the MSSQL queries; every other type selects the MySQL ones.
		QueryGenInterface queryGen = ConnectionUtil.databaseType == 2 ? new QueryMSSQL() : new QueryMySQL();
		queryGen.setVersion(version);
		return queryGen;
	}

	private static String getWhere(List<Search> search, Boolean selectAll) {
		// A null selectAll counts as false, so with two searches the text is where b.appliesOnline
		// = 'Y' and col1 op ? and col2 op ?; with selectAll true the first search opens the where.
		StringBuilder where = new StringBuilder(Boolean.TRUE.equals(selectAll) ? "" : " where b.appliesOnline = 'Y'");
		for (Search s : search) {
			where.append(where.length() == 0 ? " where " : " and ").append(s.getColumn()).append(' ')
					.append(s.getOperator()).append(" ?");
		}
		return where.toString();
	}

	private static void bind(PreparedStatement ps, String query, List<Search> search, String locationId,
			QueryGenInterface queryGen) throws SQLException {
		int n = 0;
		// Every ? character of the generated query takes the location id first, as those marks
		// come before the filters in the SQL; with two marks the search values start at parameter
		// 3.
		for (char c : query.toCharArray()) {
			if (c == '?') {
				ps.setString(++n, locationId);
			}
		}
		for (Search s : search) {
			// An itemTimeStamp filter value is converted by the dialect; other values are bound as
			// given.
			ps.setString(++n, "itemTimeStamp".equals(s.getAttribute()) ? queryGen.getTimeStampValue(s.getValue())
					: s.getValue());
		}
	}

	/** One row of sam_ecommerce_analytics per read; a failure here does not stop the read. */
	private static void log(Connection con, QueryGenInterface queryGen, String userId, String version, int page,
			int limit, List<Search> search, Boolean selectAll) {
		try (PreparedStatement ps = con.prepareStatement(queryGen.getLogQuery())) {
			// The customer id comes from the dialect's own query on the same connection.
			ps.setString(1, DatabaseUtil.getString(con, queryGen.getCustomerIdQuery()));
			ps.setString(2, userId);
			ps.setString(3, "items");
			ps.setString(4, version);
			ps.setInt(5, page);
			ps.setInt(6, limit);
			ps.setString(7, search.toString());
			ps.setString(8, String.valueOf(selectAll));
			ps.executeUpdate();
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Item read not logged", e);
		}
	}
}
