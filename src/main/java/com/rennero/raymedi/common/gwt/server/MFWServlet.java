/*
 * Answers JSON requests sent to /mfwservlet.view, each naming an "action": a duplicate check for
 * one value or for a list of values, or reading, updating or inserting one column of
 * tfw_col_s_user_map. processRequest reads the body once and dispatches on the action. The
 * duplicate checks look up the table name, main columns and parent key field in TFW_TABLE and the
 * column name in TFW_TABLE_COLS. The user-map actions first confirm through the database catalog
 * that the requested field is a real column of that table. Every helper opens and closes its own
 * connection, and failures are logged and rethrown as ServletException.
 */
package com.rennero.raymedi.common.gwt.server;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WebServlet("/mfwservlet.view")
public class MFWServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("MFWServlet.class");

    /**
     * GET and POST both go through processRequest, so either way the request body must hold the
     * JSON.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        processRequest(req, resp);
    }

    private void processRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        try {
            JSONObject requestJson = readJsonRequest(req);
            // A body without "action" makes getString throw, which is logged and rethrown below.
            String action = requestJson.getString("action");
            // Actions match case-insensitively, and a value matching none of the five leaves the
            // response without a body.
            if ("checkDuplicate".equalsIgnoreCase(action)) {
                checkDuplicateValue(requestJson, resp);
            } else if ("getUserMapCols".equalsIgnoreCase(action)) {
                sendUserMapColumns(requestJson, resp);
            } else if ("insertUserMap".equalsIgnoreCase(action)) {
                insertUserMapField(requestJson, resp);
            } else if ("updateUserMap".equalsIgnoreCase(action)) {
                updateUserMapField(requestJson, resp);
            } else if ("checkMultipleDuplicate".equalsIgnoreCase(action)) {
                collectDuplicateValues(requestJson, resp);
            }
        } catch (Exception ex) {
            // The full stack trace is logged at SEVERE before the container sees the exception.
            LOGGER.log(Level.SEVERE, "Exception while processing request", ex);
            throw new ServletException(ex);
        }
    }

    /**
     * Handles checkMultipleDuplicate by binding every value from the request's comma list into an
     * IN clause against the configured table and column. It optionally excludes the record being
     * edited and replies with a "data" string holding the matching values joined by commas.
     */
    private void collectDuplicateValues(JSONObject requestJson, HttpServletResponse resp) throws Exception {
        String query;
        List<String> queryParams = new ArrayList<>();
        // This connection stays open while getTableInfo and getColumnName each open and close
        // another one, so the call briefly holds two connections.
        Connection connection = ConnectionUtil.getConnection();
        try {
            //Get table details from TFW_TABLE
            HashMap<String, String> tableInfo = getTableInfo(requestJson);
            //Get COL_NAME from TFW_TABLE_COLS
            String colName = getColumnName(requestJson);

            //value is a comma list of quoted values ('A','B'), each bound as a parameter
            Matcher item = Pattern.compile("'((?:[^']|'')*)'|([^,'\\s][^,']*)").matcher(requestJson.getString("value"));
            // Each match is either a quoted item, whose doubled quotes are unescaped, or a bare
            // item that is trimmed; commas and leading spaces between items are skipped. For
            // 'A','O''Brien', C the parameters become A, O'Brien and C.
            while (item.find()) {
                queryParams.add(item.group(1) != null ? item.group(1).replace("''", "'") : item.group(2).trim());
            }
            // Table and column names come from the TFW lookups and are formatted into the SQL
            // text, while each value gets its own placeholder, so three values give IN (?,?,?).
            query = String.format("SELECT %s FROM %s where %s IN (%s)", colName, tableInfo.get("tableName"), colName,
                    String.join(",", Collections.nCopies(queryParams.size(), "?")));
            //Add NOT if op=E
            if ("E".equalsIgnoreCase(requestJson.getString("operation"))) {
                // In edit mode a condition on the main columns is built so that the row being
                // edited is not counted as its own duplicate.
                StringBuilder condition = new StringBuilder();
                String[] columns = tableInfo.get("mainCols").split(",");
                JSONObject params = (JSONObject) requestJson.get("params");
                boolean formedCondition = false;
                // MST_MAINCOL is split on commas. When MAIN_PARENT_KEY_FIELD is set, every main
                // column is compared against that one parameter's value rather than its own, and
                // columns whose value is missing or blank are left out.
                for (String column : columns) {
                    //Check if main parent key field is different
                    //from main columns against which duplicate checking to be done.
                    String pkFieldValue = null;
                    String parentField = tableInfo.get("pkField");
                    if (parentField == null || parentField.trim().isEmpty()) {
                        pkFieldValue = params.has(column) ? (String) params.get(column) : null;
                    } else {
                        pkFieldValue = params.has(parentField) ? (String) params.get(parentField) : null;
                    }
                    if (pkFieldValue != null && !pkFieldValue.trim().isEmpty()) {
                        formedCondition = true;
                        condition.append(" AND ").append(column).append("=? ");
                        // These values are appended after the IN values, matching the order of the
                        // placeholders in the final SQL.
                        queryParams.add(pkFieldValue.trim());
                    }
                }
                if (formedCondition) {
                    // Only the first AND is rewritten, which negates the whole group. For main
                    // columns ID,CODE with both values present, the tail becomes AND NOT ( ID=?
                    // AND CODE=? ).
                    query += (condition.toString().replaceFirst("AND", "AND NOT (")) + ")";
                }
            }

            // The finished SQL is logged with its placeholders; the bound values are not logged.
            LOGGER.log(Level.INFO, "DUPLICATE QUERY : " + query);
            // Parameters are bound by list position, starting at index 1 as JDBC requires.
            PreparedStatement selectStatement = connection.prepareStatement(query);
            try {
                for (int i = 0; i < queryParams.size(); i++) {
                    selectStatement.setString(i + 1, queryParams.get(i));
                }
                ResultSet selectResultSet = selectStatement.executeQuery();
                try {
                    JSONObject response = new JSONObject();
                    StringBuilder values = new StringBuilder();
                    // Values are joined in result order, and a SQL NULL appears as the text null
                    // through String.valueOf.
                    while (selectResultSet.next()) {
                        // comma-separated list of the duplicate values found
                        values.append(values.length() > 0 ? "," : "").append(String.valueOf(selectResultSet.getString(colName)));
                    }
                    response.put("data", values.toString());
                    resp.setContentType("application/json");
                    resp.getWriter().print(response);
                } finally {
                    // Result set, statement and connection are closed in nested finally blocks,
                    // innermost first, so each is released even if writing the response throws.
                    if (selectResultSet != null) {
                        selectResultSet.close();
                    }
                }
            } finally {
                if (selectStatement != null) {
                    selectStatement.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Handles checkDuplicate with the same lookups and edit-mode exclusion as
     * collectDuplicateValues, but compares a single value by equality. It answers only whether any
     * row matched, in a duplicateFound flag.
     */
    private void checkDuplicateValue(JSONObject requestJson, HttpServletResponse resp) throws Exception {
        String query;
        List<String> queryParams = new ArrayList<>();
        Connection connection = ConnectionUtil.getConnection();
        try {
            //Get table details from TFW_TABLE
            HashMap<String, String> tableInfo = getTableInfo(requestJson);
            //Get COL_NAME from TFW_TABLE_COLS
            String colName = getColumnName(requestJson);

            query = String.format("SELECT %s FROM %s where %s=?", colName, tableInfo.get("tableName"), colName);
            // The value is bound as sent, with no trimming or quote handling.
            queryParams.add(requestJson.getString("value"));
            //Add NOT if op=E
            if ("E".equalsIgnoreCase(requestJson.getString("operation"))) {
                // The exclusion is built as in collectDuplicateValues, and a missing or blank
                // value for every main column leaves the query unchanged.
                StringBuilder condition = new StringBuilder();
                String[] columns = tableInfo.get("mainCols").split(",");
                JSONObject params = (JSONObject) requestJson.get("params");
                boolean formedCondition = false;
                for (String column : columns) {
                    //Check if main parent key field is different
                    //from main columns against which duplicate checking to be done.
                    String pkFieldValue = null;
                    String parentField = tableInfo.get("pkField");
                    if (parentField == null || parentField.trim().isEmpty()) {
                        pkFieldValue = params.has(column) ? (String) params.get(column) : null;
                    } else {
                        pkFieldValue = params.has(parentField) ? (String) params.get(parentField) : null;
                    }
                    if (pkFieldValue != null && !pkFieldValue.trim().isEmpty()) {
                        formedCondition = true;
                        condition.append(" AND ").append(column).append("=? ");
                        queryParams.add(pkFieldValue.trim());
                    }
                }
                if (formedCondition) {
                    query += (condition.toString().replaceFirst("AND", "AND NOT (")) + ")";
                }
            }

            LOGGER.log(Level.INFO, "DUPLICATE QUERY : " + query);
            PreparedStatement selectStatement = connection.prepareStatement(query);
            try {
                for (int i = 0; i < queryParams.size(); i++) {
                    selectStatement.setString(i + 1, queryParams.get(i));
                }
                ResultSet selectResultSet = selectStatement.executeQuery();
                try {
                    JSONObject response = new JSONObject();
                    // Only the first row is looked at, so one match and many matches give the same
                    // answer.
                    if (selectResultSet.next()) {
                        response.put("duplicateFound", true);
                    } else {
                        response.put("duplicateFound", false);
                    }
                    resp.setContentType("application/json");
                    resp.getWriter().print(response);
                } finally {
                    if (selectResultSet != null) {
                        selectResultSet.close();
                    }
                }
            } finally {
                if (selectStatement != null) {
                    selectStatement.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Handles getUserMapCols by returning the named column of tfw_col_s_user_map for the given
     * master, table, attribute and service user ids. The reply is a "data" array with one object
     * per matching row.
     */
    private void sendUserMapColumns(JSONObject requestJson, HttpServletResponse resp) throws Exception {
        String query;
        String field;
        Connection connection = ConnectionUtil.getConnection();
        try {
            field = requestJson.getString("fName");
            // The field name is placed directly into the SQL text, so it is accepted only when
            // columnExists finds it in that table; otherwise the request fails. This connection is
            // already open while columnExists opens its own.
            if (columnExists(field, "tfw_col_s_user_map")) {
                query = "SELECT " + field + " from tfw_col_s_user_map"
                        + " where MST_ID= ? AND TABLE_ID= ? AND ATTRIB_ID= ? AND SERVICE_USER_ID= ?";

                PreparedStatement selectStatement = connection.prepareStatement(query);
                try {
                    // getInt throws when an id is missing from the request, ending the call before
                    // the query runs.
                    selectStatement.setInt(1, requestJson.getInt("mastId"));
                    selectStatement.setInt(2, requestJson.getInt("tabId"));
                    selectStatement.setInt(3, requestJson.getInt("attribId"));
                    selectStatement.setInt(4, requestJson.getInt("servUserId"));
                    ResultSet selectResultSet = selectStatement.executeQuery();
                    try {
                        // Each row object holds one key, the field name exactly as the client sent
                        // it.
                        JSONObject response = new JSONObject(), row;
                        JSONArray dataArray = new JSONArray();
                        while (selectResultSet.next()) {
                            row = new JSONObject();
                            row.put(field, selectResultSet.getString(field));
                            dataArray.put(row);
                        }
                        response.put("data", dataArray);
                        resp.setContentType("application/json");
                        resp.getWriter().print(response);
                    } finally {
                        if (selectResultSet != null) {
                            selectResultSet.close();
                        }
                    }
                } finally {
                    if (selectStatement != null) {
                        selectStatement.close();
                    }
                }
            } else {
                throw new Exception("Invalid field name provided");
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reports whether the catalog lists a column of that name in the table, comparing both names
     * in upper case so the check ignores case. It opens its own connection and only tests whether
     * a first row exists.
     */
    private static boolean columnExists(String columnName, String tableName) throws Exception {
        boolean exists = false;
        String query;
        Connection connection = ConnectionUtil.getConnection();
        try {
            // The catalog query depends on ConnectionUtil.databaseType: 1 and 5 have their own
            // forms, and every other value uses INFORMATION_SCHEMA.COLUMNS in upper case.
            if (ConnectionUtil.databaseType == 1) {
                query = "select owner, table_name, column_name from all_tab_columns where upper(table_name) = ? and upper(column_name) = ?";
            } else if (ConnectionUtil.databaseType == 5) {
                query = "SELECT table_schema, table_name, column_name FROM information_schema.columns WHERE upper(table_name) = ? and upper(column_name) = ?";
            } else {
                query = "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE upper(table_name) = ? and upper(COLUMN_NAME) = ?";
            }
            PreparedStatement selectStatement = connection.prepareStatement(query);
            try {
                // Both bind values are upper-cased here to match the upper() applied in the query.
                selectStatement.setString(1, tableName.toUpperCase());
                selectStatement.setString(2, columnName.toUpperCase());
                ResultSet selectResultSet = selectStatement.executeQuery();
                try {
                    if (selectResultSet.next()) {
                        exists = true;
                    }
                } finally {
                    if (selectResultSet != null) {
                        selectResultSet.close();
                    }
                }
            } finally {
                if (selectStatement != null) {
                    selectStatement.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return exists;
    }

    /**
     * Handles updateUserMap by setting the named column to fValue on the rows matching the four
     * ids. It replies with status success once executeUpdate returns, whatever the number of rows
     * changed.
     */
    private void updateUserMapField(JSONObject requestJson, HttpServletResponse resp) throws Exception {
        String query;
        String field = requestJson.getString("fName");
        // The field is checked before a connection is taken, so a bad name costs only the catalog
        // lookup.
        if (!columnExists(field, "tfw_col_s_user_map")) {
            throw new Exception("Invalid field name provided");
        }
        Connection connection = ConnectionUtil.getConnection();
        try {
            query = "UPDATE tfw_col_s_user_map set "
                    + field + " = ? where MST_ID = ? AND TABLE_ID = ? AND ATTRIB_ID = ? AND SERVICE_USER_ID = ?";

            PreparedStatement updateStatement = connection.prepareStatement(query);
            try {
                // fValue is always bound as a string, whatever the column's type.
                updateStatement.setString(1, requestJson.getString("fValue"));
                updateStatement.setInt(2, requestJson.getInt("mastId"));
                updateStatement.setInt(3, requestJson.getInt("tabId"));
                updateStatement.setInt(4, requestJson.getInt("attribId"));
                updateStatement.setInt(5, requestJson.getInt("servUserId"));
                updateStatement.executeUpdate();
                JSONObject response = new JSONObject();
                response.put("status", "success");
                resp.setContentType("application/json");
                resp.getWriter().print(response);
            } finally {
                if (updateStatement != null) {
                    updateStatement.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Handles insertUserMap by inserting one row with the named field set to fValue, the four ids
     * and a caption. It replies with status success once the insert returns.
     */
    private void insertUserMapField(JSONObject requestJson, HttpServletResponse resp) throws Exception {
        String query;
        String field = requestJson.getString("fName");
        if (!columnExists(field, "tfw_col_s_user_map")) {
            throw new Exception("Invalid field name provided");
        }
        Connection connection = ConnectionUtil.getConnection();
        try {
            // Placeholder order is field value, MST_ID, TABLE_ID, ATTRIB_ID, SERVICE_USER_ID, then
            // COL_USR_CAPTION, matching the bindings below.
            query = "INSERT INTO  tfw_col_s_user_map(" + field + ", MST_ID, TABLE_ID, ATTRIB_ID,SERVICE_USER_ID,COL_USR_CAPTION) values(?, ?, ?, ?, ?, ?)";

            PreparedStatement insertStatement = connection.prepareStatement(query);
            try {
                insertStatement.setString(1, requestJson.getString("fValue"));
                insertStatement.setInt(2, requestJson.getInt("mastId"));
                insertStatement.setInt(3, requestJson.getInt("tabId"));
                insertStatement.setInt(4, requestJson.getInt("attribId"));
                insertStatement.setInt(5, requestJson.getInt("servUserId"));
                insertStatement.setString(6, requestJson.getString("caption"));
                insertStatement.executeUpdate();
                JSONObject response = new JSONObject();
                response.put("status", "success");
                resp.setContentType("application/json");
                resp.getWriter().print(response);
            } finally {
                if (insertStatement != null) {
                    insertStatement.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reads MST_TABLENAME, MST_MAINCOL and MAIN_PARENT_KEY_FIELD for the request's mastId and
     * tabId into the keys tableName, mainCols and pkField.
     */
    private static HashMap<String, String> getTableInfo(JSONObject requestJson) throws Exception {
        HashMap<String, String> tableInfo = new HashMap<>();
        final String TABLE_INFO_QUERY = "SELECT MST_TABLENAME, MST_MAINCOL, MAIN_PARENT_KEY_FIELD FROM TFW_TABLE WHERE MST_ID=? AND TABLE_ID=?";
        Connection connection = ConnectionUtil.getConnection();
        try {
            PreparedStatement tblStmt = connection.prepareStatement(TABLE_INFO_QUERY);
            try {
                tblStmt.setInt(1, requestJson.getInt("mastId"));
                tblStmt.setInt(2, requestJson.getInt("tabId"));
                ResultSet tblResultSet = tblStmt.executeQuery();
                try {
                    // Only the first matching row is used; with none, the map comes back empty and
                    // every lookup in it yields null.
                    if (tblResultSet.next()) {
                        tableInfo.put("tableName", tblResultSet.getString("MST_TABLENAME"));
                        tableInfo.put("mainCols", tblResultSet.getString("MST_MAINCOL"));
                        //Main parent key field
                        tableInfo.put("pkField", tblResultSet.getString("MAIN_PARENT_KEY_FIELD"));
                    }
                } finally {
                    if (tblResultSet != null) {
                        tblResultSet.close();
                    }
                }
            } finally {
                if (tblStmt != null) {
                    tblStmt.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return tableInfo;
    }

    /**
     * Returns COL_NAME from TFW_TABLE_COLS for mastId, tabId and attribId, or null when no row
     * matches; with several rows, the first one returned wins.
     */
    private static String getColumnName(JSONObject requestJson) throws Exception {
        final String COLUMN_INFO_QUERY = "SELECT COL_NAME FROM TFW_TABLE_COLS WHERE MST_ID=? AND TABLE_ID=? AND ATTRIB_ID=?";
        String colName = null;
        Connection connection = ConnectionUtil.getConnection();
        try {
            PreparedStatement colStmt = connection.prepareStatement(COLUMN_INFO_QUERY);
            try {
                colStmt.setInt(1, requestJson.getInt("mastId"));
                colStmt.setInt(2, requestJson.getInt("tabId"));
                colStmt.setInt(3, requestJson.getInt("attribId"));
                ResultSet colResultSet = colStmt.executeQuery();
                try {
                    if (colResultSet.next()) {
                        colName = colResultSet.getString("COL_NAME");
                    }
                } finally {
                    if (colResultSet != null) {
                        colResultSet.close();
                    }
                }
            } finally {
                if (colStmt != null) {
                    colStmt.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return colName;
    }

    /**
     * Works like the reader in MFWSaveServlet: lines are joined without separators, and a parse
     * failure, including an empty body, becomes an IOException that processRequest wraps.
     */
    private static JSONObject readJsonRequest(HttpServletRequest request) throws IOException {
        try {
            StringBuilder jb = new StringBuilder();
            String line;
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
            return new JSONObject(jb.toString());
        } catch (JSONException e) {
            throw new IOException("Error parsing JSON request string");
        }
    }
}
