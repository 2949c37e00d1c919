package com.rennero.common.fw.comm.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

/**
 * Settings of the communication (file transfer) layer.
 */
public final class CmnlUtil {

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
}
