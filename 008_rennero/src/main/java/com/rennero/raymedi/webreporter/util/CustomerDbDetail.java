/*
 * Collects database sizes from view_database_size and posts them to the SAM server as a Quartz
 * job. Rows are merged into one map per database name, holding dbname plus dbSize and/or logSize
 * in bytes. That list is wrapped in JSON with the identity values from PostToSam. Errors are
 * printed rather than rethrown, and the connection and result sets are closed in finally.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CustomerDbDetail implements Job {

    /**
     * The logger name is the literal string "CustomerDbDetail.class", not the class's qualified
     * name.
     */
    static Logger LOGGER = Logger.getLogger("CustomerDbDetail.class");

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        dbDetail();
    }

    public void dbDetail() {

        LOGGER.info("Getting customer db statistics details :::: " );
        Connection con = null;
        ResultSet rs = null;
        ResultSet trans = null;

        try {

            con = ConnectionUtil.getConnection();

            String dbDetailQuery = "select database_name,database_size_bytes,database_type_desc from view_database_size";
            rs = DatabaseUtil.getResultSet(con, dbDetailQuery);
            List<Map<String, Object>> dbSizeList = new ArrayList<>();
            while (rs.next()) {
                String dbname = rs.getString("database_name");
                long dbSize = rs.getLong("database_size_bytes");
                // Only a type of ROWS, in any case, gives the key dbSize; any other value,
                // including null, gives logSize.
                String dbDesc = "ROWS".equalsIgnoreCase(rs.getString("database_type_desc")) ? "dbSize" : "logSize";

                LOGGER.info("dbSize list :::: "+dbSizeList.toString());

                // Looks for an entry already collected under the same name, ignoring case, and
                // writes this row's size into it as a side effect of map. If there is none, a
                // fresh empty map is returned.
                Map<String, Object> sizeMap = dbSizeList.stream().filter(each -> dbname.equalsIgnoreCase(each.get("dbname").toString())).map(each -> {
                    each.put(dbDesc, dbSize);
                    return each;
                }).findAny().orElse(new HashMap<>());
                // A non-empty map means the row was merged into an existing entry. So
                // sales/ROWS/100 then sales/LOG/20 yields one entry {dbname=sales, dbSize=100,
                // logSize=20}.
                if (sizeMap.size() > 0) {
                    LOGGER.info("already dbname available in list appended now");
                    LOGGER.info(dbSizeList.toString());
                    continue;
                }
                sizeMap.put(dbDesc, dbSize);
                sizeMap.put("dbname", dbname);

                dbSizeList.add(sizeMap);

            }

            LOGGER.info("SizeMap ::: "+dbSizeList);

            PostToSam postToSam = new PostToSam();
            // shopMastDtl runs before the identity getters are read for the JSON payload.
            postToSam.shopMastDtl();

            JSONObject json = new JSONObject();
            json.put("identity", postToSam.getIdentity());
            json.put("eIdentity", postToSam.geteIdentity());
            json.put("dbInfo", dbSizeList);


            /**
             * Post to SAM server
             */
            String samUrl = DatabaseUtil.getProjectProperty("SAM_URL") + "/connectplus/customer_database_info.php";
            LOGGER.info("SAM URL :::: " + samUrl);
            WebTarget webTarget = ClientBuilder.newClient().target(samUrl);
            // The JSON string is sent as an application/json POST; the status and body are only
            // logged, never checked.
            Response samResponse = webTarget.request().post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
            String responseBody = samResponse.readEntity(String.class);
            LOGGER.info("SAM Response for posting :: customer_database_info" + samResponse.getStatus() + " Message ::: " + responseBody);
        } catch (Exception e) {
            // Any failure, from the query or the HTTP call, ends here, so nothing propagates to
            // the scheduler.
            e.printStackTrace();
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (trans != null) {
                try {
                    trans.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
