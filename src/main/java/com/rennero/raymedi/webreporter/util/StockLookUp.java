/*
 * Fills the shared InitWebReporterServlet.slaOutlets map with outlets and their WebReporter URLs,
 * taken from nettrade ftp_settings rows. The service port is chosen from the BaseProduct value,
 * and for DE the existence checks switch to the default company's connection. Outlets are read
 * only when an nt_ver_update source is found and holds data. W-type rows get a direct URL on the
 * chosen port; other rows ask the SAM_URL license service for a customer id and store URL. Any
 * exception is logged and ends the run, and the finally block closes both connections and the
 * company result set.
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

    private static final Logger log = Logger.getLogger("StockLookUp.class");

    public static void initService() {
        Connection con = null;
        Connection companyCon = null;
        ResultSet nettradeCompanies = null;
        try {
            log.log(Level.INFO, "Stock Look up initiated ::::::: ");
            final String nettradeCompaniesQuery = "select nt_lic,url,name,trans_type from nettrade..ftp_settings where ptype <> 'H' and ptype IS NOT NULL";

            con = ConnectionUtil.getConnection();
            // a missing property becomes the text "null" rather than failing
            final String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";
            String servicePort = "";
            // RPOS7 maps to 8482, DE to 8282, and any other value, including the text "null", to
            // 8382.
            if (baseProduct.equalsIgnoreCase("RPOS7")) {
                servicePort = "8482";
            } else if (baseProduct.equalsIgnoreCase("DE")) {
                servicePort = "8282";
            } else {
                servicePort = "8382";
            }
            Connection connection = con;
            String nettradeCheckQuery = "select [name] from sys.objects  where [name] like '%nt_ver_update%'";
            String ntVerUpdateQuery = "select * from nt_ver_update";
            // For DE the default company code comes from project_properties and its connection
            // name from dsname_info; if dsname_info has no match, the main connection and the
            // sys.objects name search stay in use.
            if ("DE".equalsIgnoreCase(baseProduct)) {
                final String companyTranCodeQuery = "select PROP_VALUE from project_properties where PROP_NAME = 'DEFAULT_COMPANY_TRAN_CODE'";
                final String connNameQuery = "select CONN_NAME from dsname_info where CONN_TYPE = ?";

                final ResultSet companyCodeRS = DatabaseUtil.getResultSet(connection, companyTranCodeQuery);

                if (companyCodeRS.next()) {
                    final String companyCode = companyCodeRS.getString("PROP_VALUE");
                    final PreparedStatement statement = connection.prepareStatement(connNameQuery);
                    statement.setString(1, companyCode);
                    final ResultSet setOfCompConName = statement.executeQuery();
                    if (setOfCompConName.next()) {
                        final String cmpConname = setOfCompConName.getString("CONN_NAME");
                        connection = companyCon = ConnectionUtil.getConnection(cmpConname);
                        // On the company database, any row in nt_path stands in for the
                        // sys.objects name search.
                        nettradeCheckQuery = "select * from nt_path";
                    }
                } else {
                    // Caught below, so DE without a default company only logs the error and adds
                    // no outlets.
                    throw new Exception("No Default Company selected for DE");
                }
            }

            final ResultSet checkNTVerUpdateExistInDB = DatabaseUtil.getResultSet(connection, nettradeCheckQuery);
            // When the check query yields a row, availability depends on nt_ver_update holding at
            // least one row on the same connection.
            final boolean ntVerUpdateAvailable = checkNTVerUpdateExistInDB.next()
                    ? DatabaseUtil.getResultSet(connection, ntVerUpdateQuery).next()
                    : checkNTVerUpdateExistInDB.next();
            if (ntVerUpdateAvailable) {
                // Uses the overload without a connection argument, unlike the checks above.
                nettradeCompanies = DatabaseUtil.getResultSet(nettradeCompaniesQuery);
                final String domain = DatabaseUtil.getProjectProperty("SAM_URL");
                while (nettradeCompanies.next()) {
                    String customerID = null;
                    final EcomOutlet outlet = new EcomOutlet();
                    final String outLetName = nettradeCompanies.getString("name");
                    final String ntLicense = nettradeCompanies.getString("nt_lic");
                    final String transType = nettradeCompanies.getString("trans_type");
                    String serviceURL = null;

                    if (transType.equalsIgnoreCase("W")) {
                        serviceURL = "http://" + nettradeCompanies.getString("url") + ":" + servicePort;
                    } else {
                        final String URL = domain + "/license_module/get_root_order.php?type=getCustomerId&skip_hq=true";
                        // Dashes are stripped from the license, so AB-12 is sent as
                        // {"order_nos":["AB12"]}; the first element of the reply supplies
                        // customer_id and store_url.
                        final String jsonRequest = "{\"order_nos\":[\"" + ntLicense.replaceAll("-", "") + "\"]}";
                        HttpResponse resp = com.rennero.ecommerce.util.HttpUtils.doGetRequest(URL, null, jsonRequest);
                        // A reply containing failure leaves serviceURL and customerID null, so the
                        // domain URL set below becomes the text null/WebReporter.
                        if (!resp.getResponse().contains("failure")) {
                            final JSONArray resultArray = new JSONArray(resp.getResponse());
                            customerID = resultArray.getJSONObject(0).getString("customer_id");
                            serviceURL = resultArray.getJSONObject(0).getString("store_url");
                        } else {
                            log.log(Level.SEVERE, "Error in updaing the Customer ID for oultet :: " + outLetName + "  ::: "
                                    + resp.getResponse());
                        }
                        outlet.setCustomerId(customerID);
                    }
                    outlet.setDomainUrl(serviceURL + "/WebReporter");
                    outlet.setOutletName(outLetName);
                    // Keyed by the row's position in the result set as text, such as "1" and "2",
                    // so a later run overwrites entries at the same positions.
                    InitWebReporterServlet.slaOutlets.put(String.valueOf(nettradeCompanies.getRow()), outlet);
                }
            }
            log.log(Level.INFO, "Stock Look up updated :::::::" + InitWebReporterServlet.slaOutlets.toString());
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception while initializing Stock Look Up service", e);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
                if (companyCon != null) {
                    companyCon.close();
                }
                if (nettradeCompanies != null) {
                    DatabaseUtil.closeResultSet(nettradeCompanies);
                }
            } catch (SQLException ex) {
                log.log(Level.SEVERE, "Exception while closing DB Objects", ex);
            }
        }
    }
}
