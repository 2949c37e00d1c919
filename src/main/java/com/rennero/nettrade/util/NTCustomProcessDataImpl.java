package com.rennero.nettrade.util;

import java.util.logging.Logger;

import com.rennero.raymedi.common.util.ConnectionUtil;

/**
 * Company-wise processing of the DE edition.
 */
public final class NTCustomProcessDataImpl {

	private static final Logger logger = Logger.getLogger("NTCustomProcessDataImpl.class");

	private NTCustomProcessDataImpl() {
	}

	/** Posts the data source name (DSN) of a company's year, jdbc/C&lt;company&gt;_&lt;year&gt;, for ConnectionUtil.getConnection. */
	public static void doDNSPost(String companyWithYear, String cmpCode) {
		ConnectionUtil.postedDataSources.add("jdbc/C" + companyWithYear);
		logger.info("Data source of company " + cmpCode + " : jdbc/C" + companyWithYear);
	}
}
