package com.rennero.posdata.core;

import com.rennero.stockmanagement.db.DBHelper;
import com.rennero.stockmanagement.db.DBQueries;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javaslang.control.Option;

import org.springframework.jdbc.core.JdbcTemplate;

/** The POS data push's settings (pos_data_push_config) and its sync state per table (pos_data_sync). */
public class DataPushDAO {

  private final JdbcTemplate jdbcTemplate = new JdbcTemplate(DBHelper.ds());

  public Option<String> getDataPushConfigValue(String key) {
    List<String> values = jdbcTemplate.queryForList(DBQueries.forId("posdata.fetch_config_value"), String.class, key);
    return values.isEmpty() ? Option.none() : Option.of(values.get(0));
  }

  /** The tables not pushed yet, or reset, or whose last push failed. */
  public List<Map<String, Object>> getTablesToPush() {
    return jdbcTemplate.queryForList(DBQueries.forId("posdata.fetch_tables_to_push"));
  }

  public List<Map<String, Object>> getTableRows(String tableName) {
    return jdbcTemplate.queryForList("select * from " + tableName);
  }

  public void updateSyncStatus(long id, Timestamp syncTime, String status) {
    jdbcTemplate.update(DBQueries.forId("posdata.update_sync_status"), syncTime, status, id);
  }
}
