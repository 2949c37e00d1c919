/*
 * Reads and writes purchase-formula settings through Spring JDBC over the data source from
 * DBHelper. Writes go through a stored-procedure call on a JdbcTemplate. Reads use a
 * named-parameter query whose text comes from DBQueries, and each row is mapped into a
 * PurchaseFormula.
 */
package com.rennero.stockmanagement.grn;

import com.rennero.stockmanagement.db.DBHelper;
import com.rennero.stockmanagement.db.DBQueries;
import com.rennero.stockmanagement.model.PurchaseFormula;
import com.rennero.stockmanagement.model.TaxConfiguration;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import javaslang.control.Try;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public class GrnInvoiceDAO {


  private final static Logger logger = Logger.getLogger(GrnInvoiceDAO.class.getName());
  /**
   * Try.get rethrows any failure from DBHelper.ds, so if no data source can be obtained,
   * constructing this DAO fails instead of leaving a null template.
   */
  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate = Try.of(DBHelper::ds)
      .map(NamedParameterJdbcTemplate::new).get();

  private final JdbcTemplate writeTemplate = Try.of(DBHelper::ds).map(JdbcTemplate::new).get();
  private final DataSourceTransactionManager transactionManager =
      Try.of(DBHelper::ds).map(DataSourceTransactionManager::new).get();

  public TaxConfiguration updateTaxConfiguration(TaxConfiguration taxConfiguration) {

    SimpleJdbcCall jdbcCall = new SimpleJdbcCall(writeTemplate)
        .withProcedureName("Usp_PurchaseFormulaUpdate");

    // Parameters are bound by name: the tax code goes in as the formula config id, the supplier
    // code as DistCode, and the boolean default flag is sent as 1 or 0.
    SqlParameterSource in = new MapSqlParameterSource()
        .addValue("m_Formula_Config_Id", taxConfiguration.getTaxCode())
        .addValue("DistCode", taxConfiguration.getSupplierCode())
        .addValue("default", taxConfiguration.getDefault() ? 1 : 0);

    jdbcCall.execute(in);
    // The procedure's output is not read, and the caller gets back the same object it passed in.
    return taxConfiguration;
  }


  public List<PurchaseFormula> getPurchaseFormula() {
    return namedParameterJdbcTemplate.query(DBQueries.forId("grn.fetch_purchase_formula_query"),
        ImmutableMap.of(), this::mapToPurchaseFormula);
  }

  private PurchaseFormula mapToPurchaseFormula(ResultSet rs, int rowNum) throws SQLException {
    PurchaseFormula purchaseFormula = new PurchaseFormula();
    purchaseFormula.setDefault(rs.getBoolean("is_default"));
    purchaseFormula.setFormulaDescription(rs.getString("formula_description"));
    purchaseFormula.setFormulaId(rs.getLong("formula_id"));
    purchaseFormula.setFormulaName(rs.getString("formula_name"));
    return purchaseFormula;
  }
}
