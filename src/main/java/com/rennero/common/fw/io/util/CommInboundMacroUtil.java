package com.rennero.common.fw.io.util;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The macro object that migration templates see as $SAPMacroUtil and $IBMacro. The objects of the running
 * transactions are kept in {@link #param} under their outbound log id until the outbound run ends.
 */
public class CommInboundMacroUtil {

	public static final Map<Integer, CommInboundMacroUtil> param = new ConcurrentHashMap<Integer, CommInboundMacroUtil>();

	public CommInboundMacroUtil(Connection connection, int maxRows, String tranId) {
		param.put(Integer.valueOf(tranId), this);
	}
}
