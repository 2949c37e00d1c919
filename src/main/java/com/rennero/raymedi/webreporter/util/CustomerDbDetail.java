/*
 * Quartz job that gathers database statistics and posts them as JSON to remote HTTP endpoints.
 * Each run calls dbDetail, which builds one payload from the database server's @@version text, a
 * DotNetVersion value read from an ini file found relative to the deployment root, and
 * per-database data and log sizes, and posts it to the host in the SAM_URL project property. It
 * then posts a transaction summary to the GOSECURE_URL host and, when the BaseProduct config value
 * is DE, a company list as well. Before each post, PostToSam.shopMastDtl is called so that the
 * identity values it exposes can be read and sent.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CustomerDbDetail implements Job {
    private static Logger log = Logger.getLogger("CustomerDbDetail.class");
    /**
     * Shared by all instances and runs; load adds to what earlier runs read, so a key later
     * removed from the ini file keeps its earlier value.
     */
    private static Properties dotNetProperties = new Properties();
    
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Nothing is rethrown to the scheduler, because dbDetail catches and prints its own
        // exceptions.
        dbDetail();
    }
    
    /**
     * Checks catalina.base, then catalina.home, then the parent of the working directory; with
     * only user.dir=/srv/app/bin set, the result is /srv/app/bin/.. without normalising, and with
     * none set it throws.
     */
    public Path deploymentRootPath() {
        String catalinaBase = System.getProperty("catalina.base");
        String catalinaHome = System.getProperty("catalina.home");
        String userDir = System.getProperty("user.dir");

        if (catalinaBase != null) {
            return Paths.get(catalinaBase);
        }

        if (catalinaHome != null) {
            return Paths.get(catalinaHome);
        }

        if (userDir != null) {
            return Paths.get(userDir, "..");
        }

        throw new RuntimeException("Unable to discover deployment root directory");
    }
    
    /**
     * All steps share one try block, so a failure in any of them, such as an unreachable host or a
     * failed query, skips the remaining posts and is only printed.
     */
    public void dbDetail(){
        log.info("Getting customer db statistics details :::: ");
        try{
            JSONObject json = new JSONObject();
            PostToSam sam = new PostToSam();
            // Must run before getIdentity and geteIdentity are read, since those values go into
            // the payload.
            sam.shopMastDtl();
            
            json.put("identity", sam.getIdentity());
            json.put("eIdentity", sam.geteIdentity());

            json.put("dbVersion", getSqlVersion());
            json.put("dotNetVersion", getDotNetVerison());
            json.put("dbInfo", getDbDetailList());
            
            // The SAM_URL property value is used as the base of the path; a missing property is
            // not checked here.
            String url = DatabaseUtil.getProjectProperty("SAM_URL") + "/connectplus/customer_database_info.php";
            log.info("SAM URL :::: " + url);
            log.info("JSON String :: " + json.toString());
            Client client = ClientBuilder.newClient();
            WebTarget target = client.target(url);
            Response response = target.request().post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
            String output = response.readEntity(String.class);
            // The status is only logged, so a non-2xx reply does not stop the transaction summary
            // post that follows.
            log.info("SAM Response for posting :: customer_database_info" + response.getStatus() + " Message ::: " + output);
            client.close();
            postToGoSecureStatistics();
            
            // for DE product 
            String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
            log.info("Base Product from dbcongig ::: "+baseProduct);
            // The constant is compared against the config value, so a null BaseProduct simply
            // skips the company-list post.
            if ("DE".equalsIgnoreCase(baseProduct))
                postDECmplist();
            
            
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Looks for DotNetUpdate.ini two levels above the deployment root; with root /opt/srv that is
     * /opt/srv/../../DotNetUpdate.ini. Returns an empty string when the file is absent, otherwise
     * whatever DotNetVersion the shared properties hold after loading it.
     */
    public String getDotNetVerison() throws IOException {

        //Get the INI File for dotnet check the version and send to SAM
        log.info("To find dot net version - Read DotNetUpdate.ini file in application path");
        Path filePath = deploymentRootPath();
        String applicationPath = filePath + "/../../";
        String fileName = "DotNetUpdate.ini";
        String iniFilePath = applicationPath + fileName;
        File f = new File(iniFilePath);
        String dotNetVerison = "";
        if (f.exists()) {
            try (FileInputStream iniStream = new FileInputStream(iniFilePath)) {
                dotNetProperties.load(iniStream);
            }
            dotNetVerison = dotNetProperties.getProperty("DotNetVersion");
            log.info("DotNetVersion ::: " + dotNetVerison);
        } else {
            log.info("DotNetVersion.ini file not exists in path ::" + iniFilePath);
        }

        return dotNetVerison;
    }
    
    /**
     * Only the first row is read, and its version column is taken as a Blob and decoded with the
     * platform default charset; no rows gives an empty string.
     */
    public String getSqlVersion() throws Exception {
        String invokeQuery = "select @@version as version";
        String sqlVersion = "";
        ResultSet result = null;
        try {
            result = DatabaseUtil.getResultSet(invokeQuery);
            while (result.next()) {
                Blob blobData = result.getBlob("version");
                // JDBC Blob positions start at 1, and the cast limits the read to an int-sized
                // length.
                byte[] bdata = blobData.getBytes(1, (int) blobData.length());
                sqlVersion = new String(bdata);
                break;
            }
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        log.info("SqlVerison ::: " + sqlVersion);
        return sqlVersion;
    }
    
    /**
     * Folds rows into one map per database name, matched case-insensitively: a ROWS type sets
     * dbSize and any other type sets logSize. Rows (Sales, 100, ROWS) then (sales, 20, LOG) give
     * one entry {dbname=Sales, dbSize=100, logSize=20}; a later ROWS row for the same name
     * overwrites dbSize.
     */
    public List<Map<String, Object>> getDbDetailList() throws Exception {
        String dbQuery = "select database_name,database_size_bytes,database_type_desc from view_database_size";
        ResultSet result = DatabaseUtil.getResultSet(dbQuery);
        List<Map<String, Object>> dbSizeList = new ArrayList<>();
        try {
            while (result.next()) {
                String dbName = result.getString("database_name");
                long dbSize = result.getLong("database_size_bytes");
                String key = "ROWS".equalsIgnoreCase(result.getString("database_type_desc")) ? "dbSize"
                        : "logSize";
                // The map step writes into the matching entry as a side effect; orElse yields a
                // fresh empty map when nothing matches, which is how the size check below tells a
                // new name from a known one.
                Map<String, Object> dbSizeMap = dbSizeList.stream().filter(p -> dbName.equalsIgnoreCase(p.get("dbname").toString())).map(p -> {
                    p.put(key, dbSize);
                    return p;
                }).findAny().orElse(new HashMap<>());

                if (dbSizeMap.size() > 0) {
                    log.info("already dbname available in list appended now");
                    log.info(dbSizeList.toString());
                } else {
                    dbSizeMap.put(key, dbSize);
                    dbSizeMap.put("dbname", dbName);
                    dbSizeList.add(dbSizeMap);
                }
            }
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        log.info("SizeMap ::: " + dbSizeList);
        return dbSizeList;
    }
    
    /**
     * Builds one ConcurrentHashMap per summary row. ConcurrentHashMap rejects null values, so a
     * null tran_year or transaction_date throws; the inner catch prints that error and the rows
     * read so far are returned. Only a failure while closing the result set reaches the caller.
     */
    public List<Map<String, Object>> getDbTransDetail() throws Exception {
        ResultSet transResult = null;
        try {
            List<Map<String, Object>> transList = new ArrayList<>();
            String dbQuery = "select company_id,tran_year,transaction_date,transaction_count from view_trans_audit_summary";
            try {
                transResult = DatabaseUtil.getResultSet(dbQuery);
                while (transResult.next()) {
                    Map<String, Object> transMap = new ConcurrentHashMap<>();
                    transMap.put("company_id", transResult.getInt("company_id"));
                    transMap.put("tran_year", transResult.getString("tran_year"));
                    transMap.put("transaction_date", transResult.getString("transaction_date"));
                    transMap.put("transaction_count", transResult.getLong("transaction_count"));
                    transList.add(transMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.info("the db trans list length :: " + transList.size());
            return transList;
        }  finally 
            {
                if (transResult != null) {
                    transResult.close();
                }
            }
    }
    
    /**
     * Sends the transaction summary under transInfo, with the identity values carried in the
     * x-identity and x-eidentity headers rather than in the body.
     */
    public void postToGoSecureStatistics() throws Exception {
        log.info("postToGoSecureStatistics ::: ");
        String gosecureUrl = DatabaseUtil.getProjectProperty("GOSECURE_URL") + "/gosecure-statistics/api/premise/post-transaction-summary";
        JSONObject json = new JSONObject();
        PostToSam sam = new PostToSam();
        sam.shopMastDtl();

        json.put("transInfo", getDbTransDetail());
        log.info("gosecureUrl URL :::: " + gosecureUrl);
        log.info("JSON String :: " + json.toString());
        Client client = ClientBuilder.newClient();
        Invocation.Builder request = client.target(gosecureUrl).request();
        Response response = request
                .header("x-identity", sam.getIdentity())
                .header("x-eidentity", sam.geteIdentity())
                .post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
        String output = response.readEntity(String.class);
        client.close();
        log.info("~~~~~~~~~~~~~~~~~~~ postToGoSecureStatistics Response for posting :: post-transaction-summary ~~~~~~~~ " + response.getStatus() + " Message ::: " + output);

    }
    
    /**
     * Same request shape as postToGoSecureStatistics, but sends the company list under cmpList to
     * the post-company-details path.
     */
    public void postDECmplist() throws Exception {
        String gosecureUrl = DatabaseUtil.getProjectProperty("GOSECURE_URL") + "/gosecure-statistics/api/premise/post-company-details";
        JSONObject json = new JSONObject();
        PostToSam sam = new PostToSam();
        sam.shopMastDtl();

        json.put("cmpList", getDbCmpList());
        log.info("gosecureUrl URL :::: " + gosecureUrl);
        log.info("postDECmplist JSON String :: " + json.toString());

        Client client = ClientBuilder.newClient();
        Invocation.Builder request = client.target(gosecureUrl).request();
        Response response = request
                .header("x-identity", sam.getIdentity())
                .header("x-eidentity", sam.geteIdentity())
                .post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
        String output = response.readEntity(String.class);
        client.close();
        log.info("~~~~~~~~~~~~~~~~~~~ postDECmplist Response for posting :: post-company-details ~~~~~~~~ " + response.getStatus() + " Message ::: " + output);

    }
    
    /**
     * Same pattern as getDbTransDetail: all four columns are strings, a null value makes
     * ConcurrentHashMap throw, and the caught error leaves the partial list as the result.
     */
    public List<Map<String, Object>> getDbCmpList() throws Exception {
        ResultSet cmpResult = null;
        try {
            List<Map<String, Object>> cmpList = new ArrayList<>();
            String dbQuery = "select company_code,company_name,tran_year,database_name from gosecure_cmplist";
            try {
                cmpResult = DatabaseUtil.getResultSet(dbQuery);
                while (cmpResult.next()) {
                    Map<String, Object> cmpMap = new ConcurrentHashMap<>();
                    cmpMap.put("company_code", cmpResult.getString("company_code"));
                    cmpMap.put("company_name", cmpResult.getString("company_name"));
                    cmpMap.put("tran_year", cmpResult.getString("tran_year"));
                    cmpMap.put("database_name", cmpResult.getString("database_name"));
                    cmpList.add(cmpMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.info("the gosecure_cmp list length :: " + cmpList.size());
            return cmpList;
        } finally {
            if (cmpResult != null) {
                cmpResult.close();
            }
        }
    }
   
}
