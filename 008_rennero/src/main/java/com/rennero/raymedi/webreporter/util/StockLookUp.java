/*
 * Builds the outlet list of the stock look-up. It runs only when the base product is set, is not
 * DE, and the database has an object whose name contains nt_ver_update. In that case each
 * ftp_settings row with a non-null ptype other than H becomes an EcomOutlet put into
 * InitWebReporterServlet.slaOutlets. Outlets of trans_type W get a web reporter URL built from
 * their own url column. Every other outlet's store URL and customer id come from the SAM licence
 * service. Any exception is logged and ends the run, keeping the outlets already put.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.util.HttpResponse;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class StockLookUp {

	private static final Logger LOGGER = Logger.getLogger("StockLookUp.class");

	public static void initService() {

		Connection con = null;
		PreparedStatement pStat = null;
		ResultSet rs = null;

		String query = null;
		try {
			LOGGER.log(Level.INFO, "Stock Look up initiated ::::::: ");
			String nettradeCheckQuery = "select [name] from sys.objects  where [name] like '%nt_ver_update%'";
			query = "select nt_lic,url,name,trans_type from nettrade..ftp_settings where ptype <> 'H' and ptype IS NOT NULL";
			con = ConnectionUtil.getConnection();
			// The + "" turns a null property into the text null, which is neither empty nor DE, so
			// the check query then still runs.
			String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";
			if (baseProduct.isEmpty() || "DE".equalsIgnoreCase(baseProduct))
				rs = null;
			else
				rs = DatabaseUtil.getResultSet(nettradeCheckQuery);
			if (rs != null && rs.next()) {
				rs = DatabaseUtil.getResultSet(query);
				String samUrl = DatabaseUtil.getProjectProperty("SAM_URL");
				while (rs.next()) {
					EcomOutlet outlet = new EcomOutlet();
					String outletName = rs.getString("name");
					String orderNo = rs.getString("nt_lic");
					String type = rs.getString("trans_type");
					String samId = null, storeUrl = null;
					if (type.equalsIgnoreCase("W")) {
						storeUrl = "http://" + rs.getString("url") + ":"
								+ (baseProduct.equalsIgnoreCase("RPOS7") ? "8482" : "8382");
					} else {
						String url = samUrl
								+ "/license_module/get_root_order.php?type=getCustomerId&skip_hq=true";
						// Dashes are dropped from the licence number, so AB-12-3 is sent as
						// {"order_nos":["AB123"]}.
						String data = "{\"order_nos\":[\"" + orderNo.replaceAll("-", "") + "\"]}";
						HttpResponse response = com.rennero.ecommerce.util.HttpUtils.doGetRequest(url, null, data);
						// Any answer containing failure counts as an error and leaves samId and
						// storeUrl null; otherwise the answer must be a JSON array whose first
						// object holds customer_id and store_url.
						if (!response.getResponse().contains("failure")) {
							JSONArray responseArray = new JSONArray(response.getResponse());
							samId = responseArray.getJSONObject(0).getString("customer_id");
							storeUrl = responseArray.getJSONObject(0).getString("store_url");
						} else {
							LOGGER.log(Level.SEVERE, "Error in updaing the Customer ID for oultet :: " + outletName
									+ "  ::: " + response.getResponse());
						}
						outlet.setCustomerId(samId);
					}
					outlet.setDomainUrl(storeUrl + "/WebReporter");
					outlet.setOutletName(outletName);
					// The key is the result row number as text, 1 for the first row.
					InitWebReporterServlet.slaOutlets.put(String.valueOf(rs.getRow()), outlet);
				}
			}
			LOGGER.log(Level.INFO, "Stock Look up updated :::::::" + InitWebReporterServlet.slaOutlets.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initializing Stock Look Up service", e);
		} finally {
			try {
				if (con != null) {
					con.close();
					con = null;
				}
				if (rs != null) {
					DatabaseUtil.closeResultSet(rs);
					rs = null;
				}
				if (pStat != null) {
					pStat.close();
					pStat = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.SEVERE, "Exception while closing DB Objects", e);
			}
		}
	}
}
