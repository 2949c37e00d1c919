package com.rennero.stockmanagement.model;

import java.util.Date;

import lombok.Data;

/** The supplier's invoice of a goods received note (GRN). */
@Data
public class GrnInvoice {
  private String grnNo;
  private String supplierCode;
  private String invoiceNo;
  private Date invoiceDate;
  private Double invoiceAmount;
}
