/*
 * Runs as a Quartz job that fetches InStock's pending tasks, handles each one in turn and posts
 * each result back to InStock. execute creates one JAX-RS client per run and closes it at the end.
 * process picks the handling by task type and turns a RAISE_PO payload into a PODetails for
 * CommonDataService. Quartz does not start a second run of this job while one is still going.
 */
package com.rennero.stockmanagement.task;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.stockmanagement.model.ApiResponse;
import com.rennero.stockmanagement.model.PODetails;
import com.rennero.stockmanagement.schedule.CommonDataService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Takes the pending tasks from InStock (GET INSTOCK_URL/tasks/pending, a list of {taskId, taskType,
 * payload}), processes each (RAISE_PO: raises the purchase order of the payload) and posts each
 * result back (POST INSTOCK_URL/tasks/taskId/result).
 */
@DisallowConcurrentExecution
public class InStockTaskProcessorJob implements Job {

  private static final Logger logger = Logger.getLogger(InStockTaskProcessorJob.class.getName());
  /**
   * Shared by all runs, both to parse the pending list and to convert payloads.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public void execute(JobExecutionContext context) {
    Client client = ClientBuilder.newClient();
    try {
      String url = DatabaseUtil.getProjectProperty("INSTOCK_URL");
      // The body is read as text and parsed into generic maps, so each task's taskId, taskType and
      // payload are reached by key rather than through a fixed class.
      List<Map<String, Object>> tasks = MAPPER.readValue(client.target(url + "/tasks/pending")
          .request(MediaType.APPLICATION_JSON).get(String.class), new TypeReference<List<Map<String, Object>>>() {});
      // Tasks are handled one after another. An exception from a task or from a post ends the
      // loop, and it is logged below. The remaining tasks then wait for the next run.
      for (Map<String, Object> task : tasks) {
        ApiResponse result = process(task);
        logger.info("InStock task " + task.get("taskId") + ": " + (result.isSuccess() ? "done" : result.getError()));
        // The result is posted even when it is a failure. The response is closed at once so that
        // its connection is released.
        client.target(url + "/tasks/" + task.get("taskId") + "/result").request().post(Entity.json(result)).close();
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "InStock tasks not processed", e);
    } finally {
      // Closes the client on every path, including when reading the URL setting or fetching the
      // pending list fails.
      client.close();
    }
  }

  private ApiResponse process(Map<String, Object> task) {
    // A missing or unknown taskType falls through to a failure result, not an exception, so it is
    // still posted back.
    if ("RAISE_PO".equals(task.get("taskType"))) {
      // convertValue maps the payload's map onto PODetails by field name. A new CommonDataService
      // is made for each RAISE_PO task.
      return new CommonDataService().raisePO(MAPPER.convertValue(task.get("payload"), PODetails.class));
    }
    return ApiResponse.failure(new IllegalArgumentException("Unknown task type " + task.get("taskType")));
  }
}
