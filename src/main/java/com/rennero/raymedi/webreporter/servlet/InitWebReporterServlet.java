package com.rennero.raymedi.webreporter.servlet;

import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.webreporter.util.CustomerDbPack.CustomerDbDetailJob;
import com.rennero.raymedi.webreporter.util.StockLookUp;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The web reporter's start: reads the base product, fills the outlet list (StockLookUp) and
 * schedules the customer database statistics (CustomerDbDetailJob: one minute after the start,
 * then daily).
 */
public class InitWebReporterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger("InitWebReporterServlet.class");

	public static final String CUSTOMER_DB_DETAIL_JOB = "customer-db-detail-job";
	public static final String CUSTOMER_DB_DETAIL_GROUP = "customer-db-detail-group";

	/** The base product of db_config.ini (BaseProduct), set at start. */
	public static String base_product;

	/** The outlets of the stock look-up: row number to outlet. */
	public static Map<String, EcomOutlet> slaOutlets = new ConcurrentHashMap<String, EcomOutlet>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		base_product = ConnectionUtil.getDBConfigProperty("BaseProduct");
		LOGGER.log(Level.INFO, "Web reporter base product :: " + base_product);
		StockLookUp.initService();
		try {
			CommonSchedulerUtil.scheduleJob(CommonSchedulerUtil.createJobDetail(CUSTOMER_DB_DETAIL_JOB, CUSTOMER_DB_DETAIL_GROUP, CustomerDbDetailJob.class),
					CommonSchedulerUtil.createRepeatForeverSimpleTrigger(CUSTOMER_DB_DETAIL_JOB, CUSTOMER_DB_DETAIL_GROUP,
							new Date(System.currentTimeMillis() + 60 * 1000), 24 * 60 * 60));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Customer db statistics job not scheduled", e);
		}
	}
}
