/*
 * Exposes v1 endpoints for saving a goods-received invoice, updating a tax configuration and
 * listing purchase formulas. Each one delegates to a GrnInvoiceService built over a new
 * GrnInvoiceDAO and converts its ApiResponse to a JAX-RS Response.
 */
package com.rennero.stockmanagement.controller;

import com.rennero.stockmanagement.grn.GrnInvoiceDAO;
import com.rennero.stockmanagement.grn.GrnInvoiceService;
import com.rennero.stockmanagement.model.GrnInvoice;
import com.rennero.stockmanagement.model.TaxConfiguration;
import com.rennero.stockmanagement.util.Utils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1")
public class GrnInvoiceController extends BaseController {

  private GrnInvoiceService grnInvoiceService = new GrnInvoiceService(new GrnInvoiceDAO());

  @POST
  @Path("invoice")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response invoiceUpdate(GrnInvoice record) {
    // The time measured by Utils.logTime covers both the service call and the conversion to a
    // Response, and it is reported under the label passed as the second argument.
    return Utils.logTime(() -> grnInvoiceService.updateInvoiceDetails(record).toJerseyResponse(),
        "invoiceUpdate whole method");
  }

  @PUT
  @Path("/taxconfig")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response taxConfigurationUpdate(TaxConfiguration taxConfiguration) {
    // On success the same configuration object that was sent in the body is returned as the
    // payload.
    return grnInvoiceService.updateTaxConfiguration(taxConfiguration).toJerseyResponse();
  }

  @GET
  @Path("/purchaseformula")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response getPurchaseForumla() {
    return grnInvoiceService.getPurchaseFormula().toJerseyResponse();
  }

}
