package com.rennero.stockmanagement.BaseProductClient;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.stockmanagement.model.GrnInvoice;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The client of the installed base product (BaseProduct of db_config.ini): its service, at the
 * project property BASE_PRODUCT_URL, saves the documents that stock management sends it.
 */
public class BaseProductClients {

  private static final List<String> BASE_PRODUCTS = Arrays.asList("DE", "RPOS6", "RPOS7");

  /** The client of the configured base product, or null when the base product has none. */
  public static BaseProductClients getBaseProduct() {
    String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
    return baseProduct != null && BASE_PRODUCTS.contains(baseProduct.toUpperCase()) ? new BaseProductClients() : null;
  }

  /** Posts the invoice to the base product's service and answers the JSON it answered. */
  public Object saveGrnInvoice(GrnInvoice invoice) {
    Client client = ClientBuilder.newClient();
    try {
      Response response = client.target(DatabaseUtil.getProjectProperty("BASE_PRODUCT_URL") + "/grn/invoice")
          .request(MediaType.APPLICATION_JSON).post(Entity.json(invoice));
      String answer = response.readEntity(String.class);
      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        throw new IllegalStateException("Base product answered " + response.getStatus() + " " + answer);
      }
      return new ObjectMapper().readTree(answer);
    } catch (IOException | SQLException e) {
      throw new IllegalStateException(e);
    } finally {
      client.close();
    }
  }
}
