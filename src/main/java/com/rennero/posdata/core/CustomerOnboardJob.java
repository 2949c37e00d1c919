/*
 * Quartz job that onboards this installation at InStock only after the purchase service confirms
 * the purchase. execute first calls isInstockPurchased, whose Either carries either true or a
 * reason text. On a reason it logs and stops; otherwise it posts the base product and database
 * name from the database configuration. Failures are logged and never thrown, and each call uses
 * its own JAX-RS client, closed in finally.
 */
package com.rennero.posdata.core;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import javaslang.control.Either;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Checks whether this customer has bought InStock and, once it has, onboards the customer at
 * InStock (POST INSTOCK_URL/customer/onboard).
 */
@DisallowConcurrentExecution
public class CustomerOnboardJob implements Job {

  private static final Logger logger = Logger.getLogger(CustomerOnboardJob.class.getName());

  /**
   * Asks the InStock purchase service (project property INSTOCK_PURCHASE_URL): right when InStock
   * is purchased, else left with the reason.
   */
  public static Either<String, Boolean> isInstockPurchased() {
    Client client = ClientBuilder.newClient();
    try {
      // The answer is read as text and parsed into a Map; only a Boolean true under purchased
      // counts, so a string "true" gives the left side.
      Map<?, ?> answer = new ObjectMapper().readValue(client.target(DatabaseUtil.getProjectProperty(
          "INSTOCK_PURCHASE_URL")).request(MediaType.APPLICATION_JSON).get(String.class), Map.class);
      return Boolean.TRUE.equals(answer.get("purchased")) ? Either.right(true)
          : Either.left("InStock not purchased: " + answer.get("reason"));
    } catch (Exception e) {
      // Network, HTTP and parse failures all become a left value rather than an exception.
      return Either.left("InStock purchase check failed: " + e);
    } finally {
      client.close();
    }
  }

  @Override
  public void execute(JobExecutionContext context) {
    Either<String, Boolean> purchased = isInstockPurchased();
    if (purchased.isLeft()) {
      logger.info(purchased.getLeft());
      return;
    }
    Client client = ClientBuilder.newClient();
    try {
      // ImmutableMap.of rejects null values, so a missing BaseProduct or Database_Name setting
      // ends in the logged failure below.
      Response response = client.target(DatabaseUtil.getProjectProperty("INSTOCK_URL") + "/customer/onboard")
          .request().post(Entity.json(ImmutableMap.of("baseProduct", ConnectionUtil.getDBConfigProperty("BaseProduct"),
              "database", ConnectionUtil.getDBConfigProperty("Database_Name"))));
      // Any status is only logged; a non-success answer is not treated as a failure.
      logger.info("InStock onboarding answered " + response.getStatus() + " " + response.readEntity(String.class));
    } catch (Exception e) {
      logger.log(Level.SEVERE, "InStock onboarding failed", e);
    } finally {
      client.close();
    }
  }
}
