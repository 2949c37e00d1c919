package com.rennero.ecommerce.util;

import java.sql.Connection;
import java.sql.SQLException;

import com.rennero.raymedi.common.util.DatabaseUtil;

/** The e-commerce API users: an API key names a user, who may be tied to one location. */
public final class EcommerceUtil {

	private EcommerceUtil() {
	}

	/** The prefix of the shop master's database, with its separator: the application's own here. */
	public static String getDatabaseName() {
		return "";
	}

	/** The user of the API key, or null when the key is unknown. */
	public static String getEcommerceUser(String apiKey, Connection con) throws SQLException {
		return apiKey == null ? null : DatabaseUtil.getString(con, "select user_id from ecommerce_api_user where api_key = ?", apiKey);
	}

	/** "Y" when the user reads the stock of one location, "N" for all locations (any other user). */
	public static String getIsLocationSpec(String userId, Connection con) throws SQLException {
		return getLocationId(userId, con) == null ? "N" : "Y";
	}

	public static String getLocationId(String userId, Connection con) throws SQLException {
		return DatabaseUtil.getString(con, "select location_id from ecommerce_api_user where user_id = ?", userId);
	}
}
