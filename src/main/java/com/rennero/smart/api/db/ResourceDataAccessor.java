/*
 * Builds and runs the read queries of a resource on the one connection given to the constructor.
 * The given query becomes the subquery q, which is filtered by one :searchN placeholder per
 * criterion and then either ordered and paged for the rows or counted for the total. findAll and
 * getCount pass the same list to getWhere and prepare, so each placeholder matches the value bound
 * to it. findAll hands its open ResultSet to the caller, while getCount closes its own statement.
 */
package com.rennero.smart.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.util.APIUtils;

/**
 * Reads the rows of a query on the request's connection, narrowed by search criteria on its
 * attributes (output names), ordered and paged. The query may hold :name parameters.
 */
public class ResourceDataAccessor {

	private final Connection connection;

	public ResourceDataAccessor(Connection connection) {
		this.connection = connection;
	}

	/** The rows; closing the ResultSet with DBUtils.closeResultSet closes its statement. */
	public ResultSet findAll(String query, Map<String, Object> params, List<Search> searchList, String orderBy,
			int page, int limit) throws SQLException {
		// The where clause and the bound values both follow searchList order, so criterion i is
		// bound to :searchi; for example, criteria a (=) and b (>) give " where q.a = :search0 and
		// q.b > :search1".
		NamedPreparedStatement st = prepare("select * from (" + query + ") q" + getWhere(searchList)
				+ " order by " + orderBy + getPaging(page, limit), params, searchList);
		try {
			return st.executeQuery();
		} catch (SQLException e) {
			// The caller gets no ResultSet through which to close the statement, so it is closed
			// here before rethrowing.
			st.close();
			throw e;
		}
	}

	public int getCount(String query, Map<String, Object> params, List<Search> searchList) throws SQLException {
		NamedPreparedStatement st = prepare("select count(*) from (" + query + ") q" + getWhere(searchList), params,
				searchList);
		try (ResultSet rs = st.executeQuery()) {
			// An aggregate count(*) yields exactly one row, so the result of next() is not
			// checked.
			rs.next();
			return rs.getInt(1);
		} finally {
			st.close();
		}
	}

	/** The paging clause of the configured database. */
	public static String getPaging(int page, int limit) {
		// Page 3 with limit 10 gives start 20: when databaseType is 2 the clause is " offset 20
		// rows fetch next 10 rows only", otherwise " limit 20, 10".
		int start = APIUtils.getStartPosition(page, limit);
		return ConnectionUtil.databaseType == 2 ? " offset " + start + " rows fetch next " + limit + " rows only"
				: " limit " + start + ", " + limit;
	}

	private static String getWhere(List<Search> searchList) {
		StringBuilder where = new StringBuilder();
		// An empty list gives an empty string, so the subquery is read unfiltered.
		for (int i = 0; i < searchList.size(); i++) {
			Search s = searchList.get(i);
			where.append(i == 0 ? " where q." : " and q.").append(s.getAttribute()).append(' ').append(s.getOperator())
					.append(" :search").append(i);
		}
		return where.toString();
	}

	private NamedPreparedStatement prepare(String sql, Map<String, Object> params, List<Search> searchList)
			throws SQLException {
		NamedPreparedStatement st = new NamedPreparedStatement(connection, sql);
		st.prepare();
		// params may be null, but searchList may not, because both this method and getWhere call
		// size() on it.
		if (params != null) {
			for (Map.Entry<String, Object> p : params.entrySet()) {
				st.setObject(p.getKey(), p.getValue());
			}
		}
		for (int i = 0; i < searchList.size(); i++) {
			st.setObject("search" + i, searchList.get(i).getValue());
		}
		return st;
	}
}
