package com.rennero.nettrade.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Company-wise processing of the DE edition.
 */
public final class NTCustomProcessDataImpl {

	private static final Logger logger = Logger.getLogger("NTCustomProcessDataImpl.class");

	/** Company code to the data source name of its year, jdbc/C&lt;company&gt;_&lt;year&gt; (the outbound's CONN_INFO). */
	public static final Map<String, String> dataSources = new ConcurrentHashMap<String, String>();

	private NTCustomProcessDataImpl() {
	}

	/** Posts the data source name (DSN) of a company's year. */
	public static void doDNSPost(String companyWithYear, String cmpCode) {
		dataSources.put(cmpCode, "jdbc/C" + companyWithYear);
		logger.info("Data source of company " + cmpCode + " : jdbc/C" + companyWithYear);
	}
}
