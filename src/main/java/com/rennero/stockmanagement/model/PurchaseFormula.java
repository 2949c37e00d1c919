/*
 * Holds a purchase formula's id, name and description. The default flag is read and set only
 * through getDefault and setDefault, because its Lombok accessors are switched off.
 */
package com.rennero.stockmanagement.model;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PurchaseFormula {
  private long formulaId;
  private String formulaName;
  private String formulaDescription;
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
