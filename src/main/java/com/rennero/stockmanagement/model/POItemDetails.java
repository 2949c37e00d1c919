/*
 * One item line of a PODetails order: unit quantity, conversion factor, prices and purchase
 * discount.
 */
package com.rennero.stockmanagement.model;

import lombok.Data;

@Data
public class POItemDetails {
  private Long itemCode;
  private Double uomQty;
  private String uomType;
  private Double convFactor;
  private Double costPrice;
  private Double sellingPrice;
  private Double mrp;
  private Double purchaseDiscPerc;
}
