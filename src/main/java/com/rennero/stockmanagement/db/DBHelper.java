package com.rennero.stockmanagement.db;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * The application's data source for the stock management DAOs: the connections of ConnectionUtil,
 * that is the container's pool jdbc/mydb (or a direct connection outside the container).
 */
public final class DBHelper {

  private static final DataSource DS = new AbstractDataSource() {
    @Override
    public Connection getConnection() throws SQLException {
      return ConnectionUtil.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
      return getConnection();
    }
  };

  private DBHelper() {
  }

  public static DataSource ds() {
    return DS;
  }
}
