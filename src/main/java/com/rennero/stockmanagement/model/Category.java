package com.rennero.stockmanagement.model;

import lombok.Data;

/** A sub-category of a main category, with the employee it is assigned to. */
@Data
public class Category {
  private Long categoryCode;
  private String categoryName;
  private String mainCategoryCode;
  private Long assigneeId;
}
