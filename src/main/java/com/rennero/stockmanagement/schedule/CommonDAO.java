/*
 * Runs the category, sync-status and purchase-order SQL behind CommonDataService, using Spring
 * JDBC over DBHelper's data source. Query text is looked up in DBQueries by id. Reads go through
 * the named-parameter template with row mappers, while batch writes and the stored-procedure call
 * use the plain JdbcTemplate. Raising a purchase order takes two steps: item rows are
 * batch-inserted, then a stored procedure is called with the same correlation id, and its status
 * output decides between success and an exception.
 */
package com.rennero.stockmanagement.schedule;

import com.rennero.stockmanagement.db.DBHelper;
import com.rennero.stockmanagement.db.DBQueries;
import com.rennero.stockmanagement.db.RowMappers;
import com.rennero.stockmanagement.model.Category;
import com.rennero.stockmanagement.model.MainCategory;
import com.rennero.stockmanagement.model.PODetails;
import com.rennero.stockmanagement.model.POItemDetails;
import com.rennero.stockmanagement.model.SyncDetail;
import com.rennero.stockmanagement.util.Utils;
import com.google.common.collect.ImmutableMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javaslang.control.Try;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public class CommonDAO {

  private final static Logger logger = Logger.getLogger(CommonDAO.class.getName());
  /**
   * Both templates are built at construction, and Try.get rethrows if DBHelper.ds fails, so the
   * DAO cannot be created without a data source.
   */
  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate = Try.of(DBHelper::ds)
      .map(NamedParameterJdbcTemplate::new).get();
  private final JdbcTemplate writeTemplate = Try.of(DBHelper::ds).map(JdbcTemplate::new).get();

  public List<MainCategory> getMainCategories(Long departmentCode) {
    // A department code of 0 means no filter, and any other value is appended as text: 5 gives the
    // stored query plus "and MTM_TYPE_CODE =5" and then " order by MCH_CAT_ANAME". A null code
    // fails at this comparison because the Long is unboxed.
    String query = (departmentCode == 0L) ? DBQueries.forId("api.fetch_main_categories")
        : DBQueries.forId("api.fetch_main_categories").concat("and MTM_TYPE_CODE =" + departmentCode);
    String finalQuery = query.concat(" order by MCH_CAT_ANAME");
    return namedParameterJdbcTemplate.query(
        finalQuery,
        ImmutableMap.of(),
        RowMappers::mapToMainCategory);
  }

  public List<Category> getSubCategories(String mainCategoryCode, Long assigneeId) {
    // Same pattern with the assignee: 0 keeps every sub-category of the main category, while 12
    // appends "and mcd_emp_id =12" before the ordering by MCD_CAT_NAME. The main category code is
    // always bound as the named parameter mainCategoryCode.
    String query = (assigneeId == 0L) ? DBQueries.forId("api.fetch_sub_categories")
        : DBQueries.forId("api.fetch_sub_categories").concat("and mcd_emp_id =" + assigneeId);
    String finalQuery = query.concat(" order by MCD_CAT_NAME");
    return namedParameterJdbcTemplate.query(
        finalQuery,
        ImmutableMap.of("mainCategoryCode", mainCategoryCode),
        RowMappers::mapToCategory);
  }

  public void setSubCategories(List<Category> categories) {
    // The batch update runs while this argument is evaluated and sends one statement per category.
    Arrays.stream(updateSubCategoriesEmployeeId(categories));
  }


  public Map<String, Object> saveRaisedPO(PODetails poDetails) {
    // The rows are inserted first because the procedure receives only the correlation id, which
    // each inserted row carries in its first column.
    insertPOTempTable(poDetails);
    return invokeSavePOSP(poDetails.getPoCorrelationId());
  }


  public Map<String, Object> invokeSavePOSP(String poCorrelationId) {
    // MariaDB (lower_case_table_names=1) gives the output names in lower case; POStatus is read in
    // any case.
    writeTemplate.setResultsMapCaseInsensitive(true);
    SimpleJdbcCall jdbcCall = new SimpleJdbcCall(writeTemplate)
        .withProcedureName("Usp_PurchaseOrderSave");

    SqlParameterSource in = new MapSqlParameterSource()
        .addValue("RefPoNo", poCorrelationId);
    Map<String, Object> out =  jdbcCall.execute(in);
    // A status other than "success" in any letter case throws, so a returned map only ever holds
    // the successful status under "status".
    String result = out.get("POStatus").toString();
    if(!result.equalsIgnoreCase("success")){
      throw new RuntimeException("Raised PO Save Failed,Root cause:" + result);
    }
    return ImmutableMap.of("status", result);
  }

  private int[] insertPOTempTable(PODetails poDetails) {
    return writeTemplate.batchUpdate(DBQueries.forId("save_delium_raised_po_query"),
        new BatchPreparedStatementSetter() {
          @Override
          public void setValues(PreparedStatement preparedStatement, int i)
              throws SQLException {
            int colIndex = 1;
            // Row i of the batch is item i of the PO, and the four header values are repeated on
            // every row. A PO with 3 items therefore inserts 3 rows sharing the same correlation
            // id, supplier, remarks and expiry. The binding order must follow the placeholders of
            // the stored insert query.
            POItemDetails itemDetails = poDetails.getItemDetails().get(i);

            preparedStatement.setString(colIndex++, poDetails.getPoCorrelationId());
            preparedStatement.setLong(colIndex++, poDetails.getSupplierId());
            preparedStatement.setString(colIndex++, poDetails.getPoRemarks());
            preparedStatement.setTimestamp(colIndex++, Utils.nullSafeTimestamp(poDetails.getExpiryDate()));

            preparedStatement.setLong(colIndex++, itemDetails.getItemCode());
            preparedStatement.setDouble(colIndex++, itemDetails.getUomQty());
            preparedStatement.setString(colIndex++, itemDetails.getUomType());
            preparedStatement.setDouble(colIndex++, itemDetails.getConvFactor());
            preparedStatement.setDouble(colIndex++, itemDetails.getCostPrice());
            preparedStatement.setDouble(colIndex++, itemDetails.getSellingPrice());
            preparedStatement.setDouble(colIndex++, itemDetails.getMrp());
            preparedStatement.setDouble(colIndex++, itemDetails.getPurchaseDiscPerc());
          }

          @Override
          public int getBatchSize() {
            return poDetails.getItemDetails().size();
          }
        });
  }

  private int[] updateSubCategoriesEmployeeId(List<Category> categoryList) {
    return writeTemplate.batchUpdate(DBQueries.forId("sub_category_employee_update_query"),
        new BatchPreparedStatementSetter() {
          @Override
          public void setValues(PreparedStatement ps, int i) throws SQLException {
            int colIndex = 1;
            Category category = categoryList.get(i);
            // The assignee id binds to the first placeholder and the category code to the second,
            // which is the order the stored update query has to use.
            ps.setLong(colIndex++, category.getAssigneeId());
            ps.setLong(colIndex++, category.getCategoryCode());
          }

          @Override
          public int getBatchSize() {
            return categoryList.size();
          }
        });
  }

  public List<SyncDetail> fetchSyncDetail() {
    return namedParameterJdbcTemplate.query(DBQueries.forId("api.fetch_sync_details_query"),
        ImmutableMap.of(), this::mapToSyncDetail);
  }

  private SyncDetail mapToSyncDetail(ResultSet rs, int rowNum) throws SQLException {
    SyncDetail syncDetail = new SyncDetail();
    syncDetail.setId(rs.getLong("id"));
    syncDetail.setTableMetaName(rs.getString("table_meta_name"));
    syncDetail.setLastSyncTime(rs.getTimestamp("last_sync_time"));
    syncDetail.setLastSyncStatus(rs.getString("last_sync_status"));
    return syncDetail;
  }

  public List<SyncDetail> updateSyncReset(List<SyncDetail> syncDetails) {
    // Only entries flagged for reset contribute a table name, and the set drops duplicates. The
    // set is bound as the collection parameter tableNames, which the named-parameter template
    // expands into one placeholder per name. The input list is returned unchanged.
    Set<String> tableMetaNames = syncDetails
                                    .stream()
                                    .filter(SyncDetail::getResetSync)
                                    .map(SyncDetail::getTableMetaName)
                                    .collect(Collectors.toSet());
    namedParameterJdbcTemplate.update(DBQueries.forId("api.reset_sync_update_query"),
        ImmutableMap.of("tableNames", tableMetaNames));
    return syncDetails;
  }
}
