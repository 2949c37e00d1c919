package com.rennero.common.fw.comm.util;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Logger;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

/**
 * Settings of the communication (file transfer) layer.
 */
public final class CmnlUtil {

	private static final Logger logger = Logger.getLogger("CmnlUtil.class");

	/** This peer's NetTrade licence number (shop_mast.nt_lic). */
	public static String PEER_LIC_NO = "";

	/** The peer-group server (host:port) and its web port. */
	public static String PEER_GROUP_SITE = "";

	public static int PEER_GROUP_PORT = 0;

	/** The HTTP proxy; an empty host means none. */
	public static String PROXY_HOST = "", PROXY_PORT = "";

	/** Connect and read timeout of transfers, in seconds. */
	public static int CONNECT_TIMEOUT = 60;

	/** INBOUND_DIR and OUTBOUND_DIR of this installation's transactions. */
	public static HashMap<String, String> directoryInfo = new HashMap<String, String>();

	private CmnlUtil() {
	}

	/** The defaults of a contact: every contact uses the directories of the process groups (comm_process_group_mast). */
	public static ContactDefaults getContactDefault(String outletId, String companyId) throws Exception {
		HashMap<String, String> outDirs = new HashMap<String, String>();
		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = DatabaseUtil.getResultSet(con, "select CPGM_PROCESS_GROUP_ID, CPGM_OUTBOUND_DIR from comm_process_group_mast")) {
			while (rs.next()) {
				outDirs.put(rs.getString(1), rs.getString(2));
			}
		}
		return new ContactDefaults(outDirs);
	}

	public static boolean isProxyEnabled() {
		return PROXY_HOST != null && PROXY_HOST.trim().length() > 0;
	}

	public static void setPeerGroupIdentity() throws Exception {
		String lic = DatabaseUtil.getString("select nt_lic from shop_mast");
		PEER_LIC_NO = lic == null ? "" : lic;
	}

	/** INBOUND_DIR and OUTBOUND_DIR: Import and Export of the NetTrade transactions folder, created when missing. */
	public static void setDirectoryInfo() {
		directoryInfo.put("INBOUND_DIR", NetTradeUtil.getImpFileName());
		directoryInfo.put("OUTBOUND_DIR", NetTradeUtil.getTransactionDir() + File.separator + "Export");
		for (String dir : directoryInfo.values()) {
			new File(dir).mkdirs();
		}
	}

	public static void printDetails() {
		logger.info("PEER LIC NO : " + PEER_LIC_NO + ", PEER GROUP SITE : " + PEER_GROUP_SITE + ", PEER GROUP PORT : " + PEER_GROUP_PORT
				+ ", PROXY : " + (isProxyEnabled() ? PROXY_HOST + ":" + PROXY_PORT : "none") + ", CONNECT TIMEOUT : " + CONNECT_TIMEOUT
				+ ", FILES PER TRANSFER : " + FileTransactionUtil.maxFileCount + ", TRANSACTION FOLDERS : " + directoryInfo);
	}
}
