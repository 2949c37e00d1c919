/*
 * Wraps invoice saving and purchase-formula access in javaslang Try so that an exception becomes a
 * failed ApiResponse instead of reaching the controller. Invoice saving goes through the client
 * from BaseProductClients, while tax configuration and formulas go through the injected
 * GrnInvoiceDAO.
 */
package com.rennero.stockmanagement.grn;

import com.rennero.stockmanagement.BaseProductClient.BaseProductClients;
import com.rennero.stockmanagement.model.ApiResponse;
import com.rennero.stockmanagement.model.GrnInvoice;
import com.rennero.stockmanagement.model.TaxConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

import javaslang.control.Try;

public class GrnInvoiceService {

  private GrnInvoiceDAO grnInvoiceDAO;

  private final static Logger logger = Logger.getLogger(GrnInvoiceService.class.getName());

  public GrnInvoiceService(GrnInvoiceDAO grnInvoiceDAO) {
    this.grnInvoiceDAO = grnInvoiceDAO;
  }

  public ApiResponse updateInvoiceDetails(GrnInvoice grnInvoice) {
    // Try.success followed by map catches exceptions from the save. They are logged at SEVERE and
    // replaced by a RuntimeException whose message is "Update Invoice Failed: " followed by the
    // original message.
    return Try.success(grnInvoice)
        .map((grn) -> BaseProductClients.getBaseProduct().saveGrnInvoice(grn))
        .toEither()
        .fold((e) -> {
          logger.log(Level.SEVERE, "Error occurred while updating Invoice", e);
          return ApiResponse.failure(new RuntimeException(String
              .format("Update Invoice Failed: %s", e.getMessage())));
        }, ApiResponse::success);
  }

  public ApiResponse updateTaxConfiguration(TaxConfiguration taxConfiguration) {
    return Try.success(taxConfiguration)
        .map(grnInvoiceDAO::updateTaxConfiguration)
        .toEither()
        .fold(ApiResponse::failure, ApiResponse::success);
  }

  public ApiResponse getPurchaseFormula() {
    return Try.of(()-> grnInvoiceDAO.getPurchaseFormula())
    .toEither()
    .fold(ApiResponse::failure, ApiResponse::success);
  }
}
