package com.rennero.stockmanagement.util;

import com.rennero.stockmanagement.BaseProductClient.BaseProductClients;

import java.sql.Timestamp;
import java.util.Date;
import java.util.function.Supplier;
import java.util.logging.Logger;

public final class Utils {

  private static final Logger logger = Logger.getLogger(Utils.class.getName());

  private Utils() {
  }

  /** Stock management runs only on a base product that has a client. */
  public static boolean isBaseProductSupported() {
    return BaseProductClients.getBaseProduct() != null;
  }

  /** Runs the action and logs how long it took under the label. */
  public static <T> T logTime(Supplier<T> action, String label) {
    long start = System.currentTimeMillis();
    try {
      return action.get();
    } finally {
      logger.info(label + " took " + (System.currentTimeMillis() - start) + " ms");
    }
  }

  public static Timestamp nullSafeTimestamp(Date date) {
    return date == null ? null : new Timestamp(date.getTime());
  }
}
