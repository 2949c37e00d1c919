/*
 * Takes the tables that are due from DataPushDAO, sends each table's rows as JSON through one
 * JAX-RS client, and writes each outcome back with the DAO. A failed POST becomes that table's
 * status and the loop goes on to the next table. An exception from reading the list or writing a
 * status ends the run. The client is closed in every case.
 */
package com.rennero.posdata.core;

import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Pushes the rows of each table that pos_data_sync lists and that is due (never pushed, reset, or
 * failed) to InStock (POST INSTOCK_URL/posdata/table), and records the time and status of the push.
 */
@DisallowConcurrentExecution
public class POSDataPushJob implements Job {

  private static final Logger logger = Logger.getLogger(POSDataPushJob.class.getName());

  @Override
  public void execute(JobExecutionContext context) {
    Client client = ClientBuilder.newClient();
    try {
      DataPushDAO dao = new DataPushDAO();
      String url = DatabaseUtil.getProjectProperty("INSTOCK_URL");
      for (Map<String, Object> table : dao.getTablesToPush()) {
        String name = (String) table.get("table_meta_name");
        // The time is taken before the POST, so the time recorded is when that table's push
        // started.
        Timestamp syncTime = new Timestamp(System.currentTimeMillis());
        String status;
        try {
          Response response = client.target(url + "/posdata/" + name).request()
              .post(Entity.json(dao.getTableRows(name)));
          response.close();
          // Any 2xx status counts as success; for example, a 500 reply is stored as "FAILED:
          // InStock answered 500".
          status = response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL ? "SUCCESS"
              : "FAILED: InStock answered " + response.getStatus();
        } catch (Exception e) {
          // A connection or serialization error is stored with its message; a null message gives
          // "FAILED: null".
          status = "FAILED: " + e.getMessage();
        }
        logger.info("POS data push of " + name + ": " + status);
        // The id is cast to Number because the driver may return it as an Integer or a Long.
        dao.updateSyncStatus(((Number) table.get("id")).longValue(), syncTime, status);
      }
    } catch (Exception e) {
      // Tables after the one that threw are not pushed or updated in this run.
      logger.log(Level.SEVERE, "POS data push failed", e);
    } finally {
      client.close();
    }
  }
}
