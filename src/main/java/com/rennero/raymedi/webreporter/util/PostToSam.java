package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The shop's identity that the posts to SAM and GoSecure carry: its licence (order) number and its
 * SAM customer id, from med_shop_mast.
 */
public class PostToSam {

	private String identity;
	private String eIdentity;

	public void shopMastDtl() throws SQLException {
		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = DatabaseUtil.getResultSet(con, "select MSM_RAD_LIC_NO,MSM_CUSTOMERID from med_shop_mast")) {
			if (rs.next()) {
				identity = rs.getString(1);
				eIdentity = rs.getString(2);
			}
		}
	}

	public String getIdentity() {
		return identity;
	}

	public String geteIdentity() {
		return eIdentity;
	}
}
