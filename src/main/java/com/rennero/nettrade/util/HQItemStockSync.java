package com.rennero.nettrade.util;

/**
 * The stock sync with the HQ: sends the outlet's item stock on the schedule of nt_config row STOCKSYNC.
 */
public class HQItemStockSync {

	public void cronInit() throws Exception {
		BackUpValidator.scheduleSync("STOCKSYNC");
	}
}
