package com.rennero.common.fw.comm.communication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import com.rennero.raymedi.common.util.ConnectionUtil;

/**
 * The queue of files to send (comm_send_trans): status P waits to be sent, N is kept without sending.
 */
public class FileTransactionUtil {

	/** Files per transfer (nt_config FILESPLITCOUNT); 0: no limit. */
	public static int maxFileCount = 0;

	public void putOutbound(HashMap<String, String> txnParams) throws Exception {
		try (Connection con = ConnectionUtil.getConnection();
				PreparedStatement ps = con.prepareStatement("insert into comm_send_trans (cst_trans_type, cst_trans_id, cst_company_code,"
						+ " cst_branch_id, cst_filename, cst_status, cpgm_process_group_id, cst_trans_ref_no, cst_crt_time)"
						+ " values (?,?,?,?,?,?,?,?,now())")) {
			ps.setString(1, txnParams.get("TRANS_TYPE"));
			ps.setString(2, txnParams.get("TRANS_ID"));
			ps.setString(3, txnParams.get("COMPANY_CODE"));
			ps.setString(4, txnParams.get("BRANCH_ID"));
			ps.setString(5, txnParams.get("FILE_NAME"));
			ps.setString(6, "true".equals(txnParams.get("SEND_PENDING")) ? "P" : "N");
			ps.setString(7, txnParams.get("PROCESS_GROUP_ID"));
			ps.setString(8, txnParams.get("TRANS_REF_NO"));
			ps.executeUpdate();
		}
	}
}
