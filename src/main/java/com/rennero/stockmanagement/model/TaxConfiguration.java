package com.rennero.stockmanagement.model;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/** The purchase formula (taxCode) of a supplier; "default" makes it the default formula. */
@Getter
@Setter
public class TaxConfiguration {
  private Long taxCode;
  private String supplierCode;
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private boolean defaultFormula;

  public boolean getDefault() {
    return defaultFormula;
  }

  public void setDefault(boolean defaultFormula) {
    this.defaultFormula = defaultFormula;
  }
}
