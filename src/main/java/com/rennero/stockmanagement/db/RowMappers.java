/*
 * Turns one row of a stored category query into a MainCategory or a Category by column alias. The
 * (ResultSet, int) signature matches Spring's RowMapper, and rowNum is not used.
 */
package com.rennero.stockmanagement.db;

import com.rennero.stockmanagement.model.Category;
import com.rennero.stockmanagement.model.MainCategory;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Rows of the stored category queries, read by their column aliases. */
public final class RowMappers {

  private RowMappers() {
  }

  public static MainCategory mapToMainCategory(ResultSet rs, int rowNum) throws SQLException {
    MainCategory mainCategory = new MainCategory();
    mainCategory.setMainCategoryCode(rs.getString("main_category_code"));
    mainCategory.setMainCategoryName(rs.getString("main_category_name"));
    // getLong returns 0 for SQL NULL, so a missing department code reads as 0; assignee_id and
    // category_code behave the same way.
    mainCategory.setDepartmentCode(rs.getLong("department_code"));
    return mainCategory;
  }

  public static Category mapToCategory(ResultSet rs, int rowNum) throws SQLException {
    Category category = new Category();
    category.setCategoryCode(rs.getLong("category_code"));
    category.setCategoryName(rs.getString("category_name"));
    category.setMainCategoryCode(rs.getString("main_category_code"));
    category.setAssigneeId(rs.getLong("assignee_id"));
    return category;
  }
}
