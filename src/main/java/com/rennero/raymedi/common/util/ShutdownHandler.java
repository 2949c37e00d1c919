package com.rennero.raymedi.common.util;

import java.util.logging.Handler;

/**
 * Shutdown hook added by DebugUtil.setLoggerToFile: flushes and closes the root logger's handlers,
 * which LogManager.reset() no longer closes at exit.
 */
public class ShutdownHandler extends Thread {

	@Override
	public void run() {
		for (Handler h : DebugUtil.getRootLogger().getHandlers()) {
			h.flush();
			h.close();
		}
	}
}
