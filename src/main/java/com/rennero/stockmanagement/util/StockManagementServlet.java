/*
 * Schedules repeating Quartz jobs through the shared CommonSchedulerUtil helper when the servlet
 * starts, and removes their triggers when it is destroyed. Nothing is scheduled or removed unless
 * Utils.isBaseProductSupported() is true. The POS data push and in-stock task jobs also need
 * CustomerOnboardJob.isInstockPurchased() to be a Right, while the customer onboard job is
 * scheduled regardless. Each job fires at once and then every configured number of minutes.
 */
package com.rennero.stockmanagement.util;

import com.rennero.posdata.core.CustomerOnboardJob;
import com.rennero.posdata.core.DataPushDAO;
import com.rennero.posdata.core.POSDataPushJob;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.stockmanagement.task.InStockTaskProcessorJob;

import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import static org.quartz.JobBuilder.newJob;
import static org.quartz.SimpleScheduleBuilder.simpleSchedule;
import static org.quartz.TriggerBuilder.newTrigger;

public class StockManagementServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(StockManagementServlet.class.getName());

    public static final String POS_DATA_PUSH_TRIGGER_1 = "pos-data-push-trigger-1";
    public static final String POS_DATA_PUSH_GROUP_1 = "pos-data-push-group-1";
    /**
     * Static and shared by every instance; used here only to read the POS sync interval from the
     * database.
     */
    private static DataPushDAO dao = new DataPushDAO();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        if (Utils.isBaseProductSupported()) {
            if (CustomerOnboardJob.isInstockPurchased().isRight()) {
                // Only the exact value "false", in any case, disables the push, so a missing
                // property leaves it enabled.
                if (!"false".equalsIgnoreCase(StockManagementConfig.props().getProperty("posdatapush.enable"))) {
                    initPOSDataPushJob();
                }
                initInStockTaskProcessorJob();
            }
            initCustomerOnboardJob();
        }
    }

    /**
     * The interval falls back in order: database config value, then the properties file, then
     * "10". With neither set the job runs every 10 minutes. A non-numeric value throws
     * NumberFormatException out of init.
     */
    private void initPOSDataPushJob() {
        //check DB configuration
        int interval = Integer.parseInt(dao.getDataPushConfigValue("config.pos_data_sync_interval")
                .getOrElse(StockManagementConfig.props().getProperty("pos.data.push.interval.minutes", "10")));

        JobDetail jobDetail = JobBuilder.newJob(POSDataPushJob.class)
                .withIdentity("pos-data-push-job", POS_DATA_PUSH_GROUP_1).build();
        // The trigger name and group are the public constants so that destroy can unschedule this
        // exact trigger.
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(POS_DATA_PUSH_TRIGGER_1, POS_DATA_PUSH_GROUP_1)
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(interval).repeatForever())
                .build();
        try {
            CommonSchedulerUtil.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            // Rethrown as an Error so the unchecked failure escapes init and the container does
            // not bring the servlet into service.
            throw new ExceptionInInitializerError(e);
        }
    }

    private void initCustomerOnboardJob() {

        // Defaults to one minute when the property is absent.
        int interval = Integer.parseInt(StockManagementConfig.props().getProperty("customer.onboard.check.interval.minutes", "1"));

        JobDetail jobDetail = newJob(CustomerOnboardJob.class).withIdentity("instock-customer-onboard-job", "instock-customer-onboard-group-1").build();
        Trigger trigger = newTrigger().withIdentity("instock-customer-onboard-trigger-1", "instock-customer-onboard-group-1").startNow()
                .withSchedule(simpleSchedule().withIntervalInMinutes(interval).repeatForever())
                .build();
        try {
            CommonSchedulerUtil.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private void initInStockTaskProcessorJob() {
        int interval = Integer.parseInt(StockManagementConfig.props().getProperty("instock.task.check.interval.minutes", "1"));

        JobDetail jobDetail = newJob(InStockTaskProcessorJob.class).withIdentity("instock-task-processor-job", "instock-task-processor-group-1").build();
        Trigger trigger = newTrigger().withIdentity("instock-task-processor-trigger-1", "instock-task-processor-group-1").startNow()
                .withSchedule(simpleSchedule().withIntervalInMinutes(interval).repeatForever())
                .build();
        try {
            CommonSchedulerUtil.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (Utils.isBaseProductSupported()) {
            // Unlike init, this does not repeat the purchase check, so it asks to unschedule the
            // POS push and task triggers whenever the base product is supported and the push is
            // not disabled.
            if (!"false".equalsIgnoreCase(StockManagementConfig.props().getProperty("posdatapush.enable")))
                CommonSchedulerUtil.unScheduleTrigger(POS_DATA_PUSH_TRIGGER_1, POS_DATA_PUSH_GROUP_1);

            // These names must stay identical to the identities given in initCustomerOnboardJob
            // and initInStockTaskProcessorJob.
            CommonSchedulerUtil.unScheduleTrigger("instock-customer-onboard-trigger-1", "instock-customer-onboard-group-1");
            CommonSchedulerUtil.unScheduleTrigger("instock-task-processor-trigger-1", "instock-task-processor-group-1");
        }
    }
}
