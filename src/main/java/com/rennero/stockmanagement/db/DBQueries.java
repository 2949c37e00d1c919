/*
 * Parses the stored query file once, on first use, into a map from id to query text, and then
 * serves queries by id. load is synchronized and assigns the static map only after the whole file
 * has been read, so callers never see a partial map; when the read fails the map stays null and
 * the next call tries again.
 */
package com.rennero.stockmanagement.db;

import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored queries of stock management, by id, from sqlscript/stockmanagement_queries.sql: each
 * query follows a line "-- name: id", and its text keeps a line end after every line.
 */
public final class DBQueries {

  private static Map<String, String> queries;

  private DBQueries() {
  }

  public static String forId(String id) {
    String query = load().get(id);
    if (query == null) {
      throw new IllegalArgumentException("No stored query " + id);
    }
    return query;
  }

  private static synchronized Map<String, String> load() {
    if (queries == null) {
      Map<String, String> read = new HashMap<>();
      String id = null;
      try {
        for (String line : Files.readAllLines(Paths.get(SetupConfig.sqlScriptDir, "stockmanagement_queries.sql"),
            StandardCharsets.UTF_8)) {
          if (line.startsWith("-- name:")) {
            id = line.substring("-- name:".length()).trim();
            // A repeated name starts over with empty text, so the later query under that id wins;
            // lines before the first name and blank lines are dropped.
            read.put(id, "");
          } else if (id != null && !line.trim().isEmpty()) {
            read.put(id, read.get(id) + line + "\n");
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      queries = read;
    }
    return queries;
  }
}
