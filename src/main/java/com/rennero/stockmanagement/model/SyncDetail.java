package com.rennero.stockmanagement.model;

import java.util.Date;

import lombok.Data;

/** The push state of one table; resetSync asks for the table to be pushed again. */
@Data
public class SyncDetail {
  private long id;
  private String tableMetaName;
  private Date lastSyncTime;
  private String lastSyncStatus;
  private boolean resetSync;

  public boolean getResetSync() {
    return resetSync;
  }
}
