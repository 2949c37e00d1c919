/*
 * Gathers statistics about the customer database and installation and sends them as JSON in HTTP
 * POSTs to endpoints built from the SAM_URL and GOSECURE_URL project properties. dbDetail drives
 * the pass. It opens one connection and fills a payload with identity values, the database server
 * version, the version read from DotNetUpdate.ini and per-database sizes, then posts it. It then
 * passes the same connection to postToGoSecureStatistics, and to postDECmplist when BaseProduct is
 * DE, and closes it at the end. Each post reads identity values from a new PostToSam only after
 * calling its shopMastDtl. dotNetProperties is a static Properties object shared by every
 * instance.
 */
package com.rennero.raymedi.webreporter.util.CustomerDbPack;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.PostToSam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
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

public class CustomerDbUtil {

	private static Logger LOGGER = Logger.getLogger("CustomerDbUtil.class");

	/**
	 * Shared by all instances and loaded again on each getDotNetVerison call, so keys from earlier
	 * loads remain unless the file overwrites them.
	 */
	private static Properties dotNetProperties = new Properties();

	/**
	 * Chooses the base directory in this order: catalina.base, then catalina.home, then the parent
	 * of user.dir. The exception is thrown only when all three system properties are absent.
	 */
	public Path deploymentRootPath() {
		String catalinaBase = System.getProperty("catalina.base");
		String catalinaHome = System.getProperty("catalina.home");
		String userDir = System.getProperty("user.dir");
		if (catalinaBase != null) {
			return Paths.get(catalinaBase);
		} else if (catalinaHome != null) {
			return Paths.get(catalinaHome);
		} else if (userDir != null) {
			return Paths.get(userDir, "..");
		} else {
			throw new RuntimeException("Unable to discover deployment root directory");
		}
	}

	@SuppressWarnings("resource")
	public void dbDetail() {
		LOGGER.info("Getting customer db statistics details :::: ");
		Connection cmpDbConn = null;
		try {
			try {
				JSONObject jsonObject = new JSONObject();
				PostToSam postToSam = new PostToSam();
				// shopMastDtl is called before getIdentity and geteIdentity are read, the same
				// order every post in this class follows.
				postToSam.shopMastDtl();
				cmpDbConn = ConnectionUtil.getConnection();
				jsonObject.put("identity", postToSam.getIdentity());
				jsonObject.put("eIdentity", postToSam.geteIdentity());
				jsonObject.put("dbVersion", getSqlVersion(cmpDbConn));
				jsonObject.put("dotNetVersion", getDotNetVerison());
				jsonObject.put("dbInfo", getDbDetailList(cmpDbConn));
				
				String samUrl = DatabaseUtil.getProjectProperty("SAM_URL")
						+ "/connectplus/customer_database_info.php";
				LOGGER.info("SAM URL :::: " + samUrl);
				LOGGER.info("JSON String :: " + jsonObject.toString());
				Client client = ClientBuilder.newClient();
				WebTarget webTarget = client.target(samUrl);
				Response response = webTarget.request().post(Entity.entity(jsonObject.toString(),
						MediaType.APPLICATION_JSON_TYPE));
				// The response status and body are only logged, so a failed status does not stop
				// the later posts.
				String serverOutPut = response.readEntity(String.class);
				LOGGER.info("SAM Response for posting :: customer_database_info" + response.getStatus() + " Message ::: "
						+ serverOutPut);
				client.close();
				// GOSECURE-STATS
				postToGoSecureStatistics(cmpDbConn);
				
				//post DE company details
				String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
				LOGGER.info("Base Product from dbcongig ::: " + baseProduct);
				// The company list is posted only when BaseProduct equals DE, ignoring case. A
				// null property skips it, because equalsIgnoreCase on the literal returns false.
				if("DE".equalsIgnoreCase(baseProduct)){
					postDECmplist(cmpDbConn);
				}
			} finally {
				if (cmpDbConn != null) {
					cmpDbConn.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the DotNetVersion key from DotNetUpdate.ini two directories above
	 * deploymentRootPath. It returns an empty string when the file is absent, and null when the
	 * file exists but lacks the key.
	 */
	public String getDotNetVerison() throws IOException {
		LOGGER.info("To find dot net version - Read DotNetUpdate.ini file in application path");
		String dotNetInfoPath = deploymentRootPath() + "/../../" + "DotNetUpdate.ini";
		File dotNetInfoFIle = new File(dotNetInfoPath);
		String dotnetVerison = "";
		if (dotNetInfoFIle.exists()) {
			FileInputStream dotNetInputStream = new FileInputStream(dotNetInfoPath);
			dotNetProperties.load(dotNetInputStream);
			dotnetVerison = dotNetProperties.getProperty("DotNetVersion");
			LOGGER.info("DotNetVersion ::: " + dotnetVerison);
		} else {
			LOGGER.info("DotNetVersion.ini file not exists in path ::" + dotNetInfoPath);
		}
		return dotnetVerison;
	}
	
	public String getSqlVersion(Connection openConnection) throws Exception {
		String versioninfoQuery = "select @@version as version";
		ResultSet resultSet = null;
		String dbVersion = "";
		try {
			resultSet = DatabaseUtil.getResultSet(openConnection, versioninfoQuery);
			if (resultSet.next()) {
				Blob blobVal = resultSet.getBlob("version");
				int blobLength = (int) blobVal.length();
				byte[] blobAsBytes = blobVal.getBytes(1, blobLength);
				dbVersion = new String(blobAsBytes);
			}
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		LOGGER.info("SqlVerison ::: " + dbVersion);
		return dbVersion;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getDbDetailList(Connection openConnection) throws Exception {
		ResultSet rs = null;
		List<Map<String, Object>> dbSizeList = new ArrayList<Map<String, Object>>();
		rs = DatabaseUtil.getResultSet(openConnection,
				"select database_name,database_size_bytes,database_type_desc from view_database_size");
		try {
			while (rs.next()) {
				String dbname = rs.getString("database_name");
				long database_size_bytes = rs.getLong("database_size_bytes");
				String database_type_desc = rs.getString("database_type_desc");
				String key = "ROWS".equalsIgnoreCase(database_type_desc) ? "dbSize" : "logSize";

				// The stream writes the size into a matching map as a side effect. When no map
				// matches, orElse yields an empty map, and the size check below uses that to tell
				// a merge from a new entry.
				Map<String, Object> dbsizeObj = dbSizeList.stream()
						.filter(p -> dbname.equalsIgnoreCase(p.get("dbname").toString()))
						.map(p -> {
							p.put(key, database_size_bytes);
							return p;
						}).findAny().orElse(new HashMap<String, Object>());
				if (dbsizeObj.size() > 0) {
					LOGGER.info("already dbname available in list appended now");
					LOGGER.info(dbSizeList.toString());
				} else {
					dbsizeObj.put(key, database_size_bytes);
					dbsizeObj.put("dbname", dbname);
					dbSizeList.add(dbsizeObj);
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		LOGGER.info("SizeMap ::: " + dbSizeList);
		return dbSizeList;
	}

	/**
	 * Reads view_trans_audit_summary into one map per row. Any exception while querying or reading
	 * is printed and swallowed, so the caller gets the rows gathered so far, possibly none. The
	 * outer finally still closes the result set.
	 */
	public List<Map<String, Object>> getDbTransDetail(Connection openConnection) throws Exception {
		ResultSet resultset = null;
		try {
			List<Map<String, Object>> transMapLst = new ArrayList<Map<String, Object>>();
			String trans_audit_query = "select company_id,tran_year,transaction_date,transaction_count from view_trans_audit_summary";
			try {
				resultset = DatabaseUtil.getResultSet(openConnection, trans_audit_query);
				while (resultset.next()) {
					// ConcurrentHashMap rejects null values, so a NULL tran_year or
					// transaction_date makes put throw and ends the list before that row. A NULL
					// company_id or transaction_count becomes 0 through getInt and getLong.
					Map<String, Object> transMap = new ConcurrentHashMap<String, Object>();
					transMap.put("company_id", resultset.getInt("company_id"));
					transMap.put("tran_year", resultset.getString("tran_year"));
					transMap.put("transaction_date", resultset.getString("transaction_date"));
					transMap.put("transaction_count", resultset.getLong("transaction_count"));
					transMapLst.add(transMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LOGGER.info("the db trans list length :: " + transMapLst.size());
			return transMapLst;
		} finally {
			if (resultset != null) {
				resultset.close();
			}
		}
	}
	
	/**
	 * Posts the getDbTransDetail rows under transInfo to the post-transaction-summary path under
	 * GOSECURE_URL, with the identity values sent as x-identity and x-eidentity headers.
	 * Exceptions propagate to dbDetail, and the response status is only logged.
	 */
	public void postToGoSecureStatistics(Connection conn) throws Exception {
		LOGGER.info("postToGoSecureStatistics ::: ");
		String gosecureUrlprop = DatabaseUtil.getProjectProperty("GOSECURE_URL");
		String gosecureUrl = gosecureUrlprop
				+ "/gosecure-statistics/api/premise/post-transaction-summary";
		JSONObject jsonObject = new JSONObject();
		PostToSam postToSam = new PostToSam();
		postToSam.shopMastDtl();
		jsonObject.put("transInfo", getDbTransDetail(conn));
		LOGGER.info("gosecureUrl URL :::: " + gosecureUrl);
		LOGGER.info("JSON String :: " + jsonObject.toString());
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(gosecureUrl);
		Invocation.Builder invocationBuilder = webTarget.request();
		invocationBuilder.header("x-identity", postToSam.getIdentity());
		invocationBuilder.header("x-eidentity", postToSam.geteIdentity());
		Response response = invocationBuilder
				.post(Entity.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE));
		String serverOutPut = response.readEntity(String.class);
		client.close();
		LOGGER.info("~~~~~~~~~~~~~~~~~~~ postToGoSecureStatistics Response for posting :: post-transaction-summary ~~~~~~~~ "
						+ response.getStatus() + " Message ::: " + serverOutPut);
	}
	
	/**
	 * Uses the same request pattern as postToGoSecureStatistics, but the body carries the
	 * gosecure_cmplist rows under cmpList and goes to the post-company-details path.
	 */
	public void postDECmplist(Connection conn) throws Exception {
		
		String gosecureUrlprop = DatabaseUtil.getProjectProperty("GOSECURE_URL");
		String gosecureUrl = gosecureUrlprop
				+ "/gosecure-statistics/api/premise/post-company-details";
		JSONObject jsonObject = new JSONObject();
		PostToSam postToSam = new PostToSam();
		postToSam.shopMastDtl();
		jsonObject.put("cmpList", getDbCmpList(conn));
		LOGGER.info("gosecureUrl URL :::: " + gosecureUrl);
		LOGGER.info("postDECmplist JSON String :: " + jsonObject.toString());
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(gosecureUrl);
		Invocation.Builder invocationBuilder = webTarget.request();
		invocationBuilder.header("x-identity", postToSam.getIdentity());
		invocationBuilder.header("x-eidentity", postToSam.geteIdentity());
		Response response = invocationBuilder
				.post(Entity.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE));
		String serverOutPut = response.readEntity(String.class);
		client.close();
		LOGGER.info("~~~~~~~~~~~~~~~~~~~ postDECmplist Response for posting :: post-company-details ~~~~~~~~ "
						+ response.getStatus() + " Message ::: " + serverOutPut);
	}

	/**
	 * Reads gosecure_cmplist into one map per row, with the same swallow-and-return-partial
	 * handling as getDbTransDetail. Every column is read with getString, so a NULL in any of them
	 * ends the list at that row.
	 */
	public List<Map<String, Object>> getDbCmpList(Connection openConnection) throws Exception {
		ResultSet resultset = null;
		try {
			List<Map<String, Object>> cmpList = new ArrayList<Map<String, Object>>();
			String gosecure_cmplst = "select company_code,company_name,tran_year,database_name from gosecure_cmplist";
			try {
				resultset = DatabaseUtil.getResultSet(openConnection, gosecure_cmplst);
				while (resultset.next()) {
					Map<String, Object> cmpMap = new ConcurrentHashMap<String, Object>();
					cmpMap.put("company_code", resultset.getString("company_code"));
					cmpMap.put("company_name", resultset.getString("company_name"));
					cmpMap.put("tran_year", resultset.getString("tran_year"));
					cmpMap.put("database_name", resultset.getString("database_name"));
					cmpList.add(cmpMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LOGGER.info("the gosecure_cmp list length :: " + cmpList.size());
			return cmpList;
		} finally {
			if (resultset != null) {
				resultset.close();
			}
		}
	}
	
}
