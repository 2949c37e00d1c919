package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import com.rennero.common.fw.io.util.CommOutboundUtil;

/**
 * Generates the parameters of a parameter master (xfw_param_config): each PARAM_QUERY, in PARAM_ORDER, after
 * $-substitution with the values so far, gives the first column of its first row ("" when none) as
 * PARAM_NAME. Values already given are kept.
 */
public final class XFWParamGenerator {

	private XFWParamGenerator() {
	}

	public static void paramGeneration(String paramMasterId, HashMap<String, String> values, Connection conn) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"select PARAM_NAME, PARAM_QUERY from xfw_param_config where PARAM_MASTER_ID=? order by PARAM_ORDER")) {
			ps.setString(1, paramMasterId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (values.get(rs.getString(1)) == null) {
						String v = DatabaseUtil.getString(conn, CommOutboundUtil.getStringUsingMacro(rs.getString(2), values));
						values.put(rs.getString(1), v == null ? "" : v);
					}
				}
			}
		}
	}
}
