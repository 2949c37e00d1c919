package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The history of the report mails sent.
 */
public final class SendScheduledEMail {

	private SendScheduledEMail() {
	}

	/** Records a report mail; mode 'M' is sent from the dialog, 'S' by the schedule. */
	public static void updateSendingHistory(String to, String body, StringBuffer loginId, int reportId, char mode) throws Exception {
		try (Connection con = ConnectionUtil.getConnection();
				PreparedStatement ps = con.prepareStatement("insert into SEND_REPORT_HISTORY (SRH_REPORT_ID, SRH_MAIL_TO, SRH_MESSAGE, "
						+ "SRH_LOGIN_ID, SRH_MODE, SRH_SENT_DATE) values (?, ?, ?, ?, ?, now())")) {
			ps.setInt(1, reportId);
			ps.setString(2, to);
			ps.setString(3, body);
			ps.setString(4, loginId == null ? null : loginId.toString());
			ps.setString(5, String.valueOf(mode));
			ps.executeUpdate();
		}
	}
}
