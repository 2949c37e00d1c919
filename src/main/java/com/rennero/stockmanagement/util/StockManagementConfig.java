package com.rennero.stockmanagement.util;

import com.rennero.raymedi.common.util.SetupConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of stock management, from dev_help/stockmanagement.properties (read once; empty when
 * the file is absent, so that the defaults apply).
 */
public final class StockManagementConfig {

  private static final Logger logger = Logger.getLogger(StockManagementConfig.class.getName());
  private static Properties props;

  private StockManagementConfig() {
  }

  public static synchronized Properties props() {
    if (props == null) {
      props = new Properties();
      try (InputStream in = new FileInputStream(SetupConfig.devHelpDir + "stockmanagement.properties")) {
        props.load(in);
      } catch (Exception e) {
        logger.log(Level.INFO, "stockmanagement.properties not read, defaults apply: " + e);
      }
    }
    return props;
  }
}
