package com.rennero.raymedi.common.nettrade;

import java.io.File;

/**
 * The NetTrade transactions folder: received files are imported from its Import folder, sent ones written to Export.
 */
public final class NetTradeUtil {

	private static String transactionDir = null;

	private NetTradeUtil() {
	}

	public static void setNetTradeTransactionDir(String dir) {
		transactionDir = dir;
	}

	public static String getTransactionDir() {
		return transactionDir;
	}

	/** The Import folder. */
	public static String getImpFileName() {
		return transactionDir + File.separator + "Import";
	}
}
