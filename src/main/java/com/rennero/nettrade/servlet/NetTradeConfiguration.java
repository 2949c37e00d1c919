/*
 * Runs one outbound master from a text spec and reports the file it wrote to the log and to the
 * optional writer.
 */
package com.rennero.nettrade.servlet;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import com.rennero.common.fw.io.util.CommOutboundUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

/**
 * Sends NetTrade's outbound transactions through the outbound engine into the Export folder.
 */
public class NetTradeConfiguration {

	private static final Logger logger = Logger.getLogger("NetTradeConfiguration.class");

	/** spec: "&lt;outbound master id&gt; NAME=value ..."; answers the file written ("" when its check found no data). */
	public String sendOutboundTransaction(PrintWriter out, String spec) throws Exception {
		// The first word is the master id, and later words become values only when they hold =
		// after at least one character: OUT1 LCODE=5 X gives master OUT1 and values {LCODE=5}.
		String[] words = spec.trim().split("\\s+");
		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 1; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq > 0) {
				values.put(words[i].substring(0, eq), words[i].substring(eq + 1));
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		try (Connection con = ConnectionUtil.getConnection()) {
			CommOutboundUtil outbound = new CommOutboundUtil();
			// setParamForOutbound fills params before sendOutbound receives them.
			outbound.setParamForOutbound(con, values, null, params);
			String file = outbound.sendOutbound(con, null, words[0], values, new HashMap<String, Object>(), params);
			logger.info("Outbound transaction " + words[0] + " : " + file);
			// Scheduled runs pass a null writer, so the result then goes only to the log.
			if (out != null) {
				out.println("Outbound transaction " + words[0] + " : " + file);
			}
			return file;
		}
	}
}
