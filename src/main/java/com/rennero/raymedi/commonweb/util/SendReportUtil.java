package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

/**
 * Mails exported report files.
 */
public final class SendReportUtil {

	private static final Logger logger = Logger.getLogger("SendReportUtil.class");

	private SendReportUtil() {
	}

	/** true when every address of the comma list is a valid e-mail address. */
	public static boolean emailValidate(String emails) {
		try {
			for (String address : emails.split(",")) {
				new InternetAddress(address.trim(), true).validate();
			}
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	/** Mails the file &lt;fileBase&gt;.&lt;exportType&gt; to the comma list "to"; false when it could not be sent. */
	public static boolean sendExportedReport(HttpServletRequest request, SendMailConfig config, String fileBase, String exportType, String from,
			String subject, String body, String to) throws Exception {
		String[] toList = to.split(",");
		for (int i = 0; i < toList.length; i++) {
			toList[i] = toList[i].trim();
		}
		try {
			SendMailAuthenticationUtil.postMail(config, toList, null, null, from, subject, body == null ? "" : body,
					new String[] { fileBase + "." + exportType }, null);
			return true;
		} catch (MessagingException e) {
			logger.log(Level.INFO, "Exception", e);
			return false;
		}
	}

	/** Deletes the exported files of the report, of every type. */
	public static void deleteProcessedFiles(String fileBase) {
		if (fileBase == null) {
			return;
		}
		final File base = new File(fileBase).getAbsoluteFile();
		File[] files = base.getParentFile().listFiles((dir, name) -> name.startsWith(base.getName() + "."));
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}
}
