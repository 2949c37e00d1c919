/*
 * A main category: its code, its name and the code of its department.
 */
package com.rennero.stockmanagement.model;

import lombok.Data;

@Data
public class MainCategory {
  private String mainCategoryCode;
  private String mainCategoryName;
  private Long departmentCode;
}
