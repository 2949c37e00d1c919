/*
 * Writes a database diagnostic report as HTML to a caller-supplied PrintWriter. doMain opens a
 * connection from ConnectionUtil and branches on ConnectionUtil.databaseType. Type 0 dumps MySQL
 * InnoDB status, the process list, variables and status. Type 1 runs the Oracle reports through
 * writeSection, and any other value gets a one-line notice. renderQueryTable is the shared helper:
 * it runs one query, writes a table of chosen columns, and turns its own failures into an inline
 * message so the sections after it still run. main runs doMain with no section name and sends the
 * output to a file named on the command line.
 */
package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBStatusUtil {
	/**
	 * Every failure in this class is logged at INFO level through this logger and never rethrown,
	 * so callers only ever see partial HTML.
	 */
	private static final Logger logger = Logger.getLogger("DBStatusUtil.class");
    /**
     * Written between sections so the raw output breaks into lines; a browser ignores it when
     * rendering.
     */
    private static final String lineSeparator=System.getProperty("line.separator");

    /**
     * Converts any value to text via String.valueOf, so a null column renders as the literal text
     * "null". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        // Capacity starts at the input length; each escape only lengthens the text, so the builder
        // may grow past it.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


	/**
	 * Each columnsList entry is {header label, result column label}: [i][0] goes into the header
	 * row and [i][1] is passed to getString. The column count comes from columnsList, not from
	 * result metadata. An unknown label makes getString throw midway, leaving a partly written
	 * table followed by the error message. Statement and ResultSet close automatically via
	 * try-with-resources, and headerName is written as given.
	 */
	private static void renderQueryTable(PrintWriter outputWriter, Connection conn, String headerName, String sql, String[][] columnsList) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(sql)) {
                int columnSize = columnsList.length;
                outputWriter.write("<br>");
                outputWriter.write(lineSeparator);
                    outputWriter.write("<b>" + headerName + "</b>");
                    outputWriter.write("<br>");
                    outputWriter.write("<table border=1>");
                    outputWriter.write("<th><tr>");
                    for (int i = 0 ; i < columnSize ; i++) {
                        outputWriter.write("<td> " + columnsList[i][0] + "</td>");
                    }
                    outputWriter.write("</tr></th>");
                    while (rs.next()) {
                    outputWriter.write("<tr>");
                    for (int i = 0 ; i < columnSize ; i++) {
                        // Lookup is by column label, so the labels must match what the query
                        // returns; a SQL NULL arrives as null and escapeHtml prints it as the text
                        // null.
                        String outputString = rs.getString(columnsList[i][1]);
                        outputWriter.write("<td>" + escapeHtml(outputString) + "</td> ");
                    }
                    outputWriter.write("</tr>");
                }
               outputWriter.write("</table>");
               outputWriter.write(lineSeparator);
            } catch (Exception e) {
                  logger.log(Level.INFO, "Exception", e);
              // e.getMessage() may be null, which escapeHtml shows as null; this inner guard keeps
              // any failure while reporting from escaping the method.
              try {
                  outputWriter.write("<br>");
                  outputWriter.write("<b>Error while processing ... " + escapeHtml(e.getMessage()) + "</b>");
                  outputWriter.write("<br>");
              } catch (Exception e1) {
                  logger.log(Level.INFO, "Exception2", e1);
              }
        }
    }

	/**
	 * Oracle-only report with up to four steps run in sequence on one Statement variable: blocking
	 * lock pairs, long-running operations, blocking statement details and, only if blockers were
	 * found, captured bind values. Any exception skips the remaining steps.
	 */
	private void writeLockReport(Connection conn, PrintWriter outputWriter) {
        Statement st = null;
        ResultSet rs = null;
        String blockingStatus = "";
        int rowCount = 0;
        // Pairs a session holding a lock that blocks others (BLOCK = 1) with a session requesting
        // a lock (request > 0) on the same resource, matched on id1 and id2. Each matching pair is
        // one row of text.
        String sql = "SELECT "+
                "   s1.username|| '@'|| s1.machine|| ' ( SID='|| s1.SID|| ' )  is blocking ' || "+
                "s2.username|| '@'|| s2.machine|| ' ( SID='|| s2.SID|| ' ) ' AS blocking_status"+
                " FROM v$lock l1, v$session s1, v$lock l2, v$session s2"+
                " WHERE s1.SID = l1.SID AND s2.SID = l2.SID AND l1.BLOCK = 1 AND l2.request > 0"+
                " AND l1.id1 = l2.id1"+
                " AND l1.id2 = l2.id2 ";
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            outputWriter.write("<table border=1>");
            outputWriter.write("<th><tr><td>Blocking status </td></tr></th>");
            while (rs.next()) {
                rowCount++;
                blockingStatus = rs.getString("blocking_status");
                outputWriter.write( "<tr>");
                outputWriter.write("<td>"+escapeHtml(blockingStatus) +"</td>");
                outputWriter.write("</tr>");
            }
            // The count row is written even when no pairs match, for example "Number of blocking
            // calls: 0".
            outputWriter.write("<tr><td>Number of blocking calls: "+rowCount+" </td></tr>");
            outputWriter.write("</table>");


            // Closing the statement also closes its current ResultSet under JDBC. st is then
            // reused for the next query, so the finally block only has to close whichever
            // statement is still open.
            if(st != null) {
                st.close();
                st = null;
            }

            // Only operations with TIME_REMAINING not equal to 0 are listed, i.e. ones still
            // expected to take time.
            sql = " SELECT SID, SERIAL#, OPNAME, TARGET, SOFAR, TOTALWORK, UNITS, "+
                " TO_CHAR(START_TIME,'DD/MON/YYYY HH24:MI:SS') START_TIME, "+
                " TO_CHAR(LAST_UPDATE_TIME,'DD/MON/YYYY HH24:MI:SS') LAST_UPDATE_TIME, "+
                " TIME_REMAINING, ELAPSED_SECONDS, MESSAGE, USERNAME "+
                " FROM V$SESSION_LONGOPS "+
                " WHERE TIME_REMAINING != 0 ";

            st = conn.createStatement();
            rs = st.executeQuery(sql);
            outputWriter.write("<br>Long Running Queries</b><br>");

            outputWriter.write("<table border=1>");
            outputWriter.write("<th><tr><td>SID</td><td>SERIAL#</td><td>OPNAME</td><td>TARGETM</td><td>SOFAR</td>");
            outputWriter.write("<td>TOTALWORL</td><td>UNITS</td><td>START_TIME</td><td>LAST_UPDATE_TIME</td>");
            outputWriter.write("<td>TIME_REMAINING</td><td>ELAPSED_SECONDS</td><td>MESSAGE</td><td>USERNAME</td></tr></th>");

            while (rs.next()) {
                outputWriter.write(lineSeparator);
                outputWriter.write("<tr>");
                // Values are read by lower-case labels while the SELECT lists upper-case names;
                // JDBC matches column labels case-insensitively.
                outputWriter.write("<td>"+escapeHtml(rs.getString("sid"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("serial#"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("opname"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("target"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("sofar"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("totalwork"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("units"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("start_time"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("last_update_time"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("time_remaining"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("elapsed_seconds"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("message"))+"</td>");
                outputWriter.write("<td>"+escapeHtml(rs.getString("username"))+"</td>");
                outputWriter.write("</tr>");
            }
            outputWriter.write("</table>");
            if(st != null) {
                st.close();
                st = null;
            }

            // Reset so the count and the bind-value gate below reflect only the detailed blocking
            // query, not the first one.
            rowCount = 0;
            // Same lock pairing as the first query, but it also joins v$sql twice. The blocker is
            // described by its previous statement (prev_sql_id) and the blocked session by its
            // current one (sql_id). A pair with no matching v$sql row drops out, so this count can
            // be lower than the first.
            sql = "SELECT "+
                    "' User '"+
                    " ||s1.username || '@' || s1.machine || ' ( SID= ' || s1.sid || ' ) with the statement: ' ||"+
                    " sqlt2.sql_text ||' With SQL_ID '||sqlt2.sql_id||"+
                    " ' is blocking the SQL statement on '||"+
                    " s2.username || '@' || s2.machine || ' ( SID=' || s2.sid || ' ) blocked SQL -> ' ||"+
                    "sqlt1.sql_text || 'With SQL_ID ' || sqlt1.sql_id AS blocking_status"+
                    " FROM v$lock l1,"+
                    " v$session s1 ,"+
                    " v$lock l2 ,"+
                    " v$session s2 ,"+
                    " v$sql sqlt1 ,"+
                    " v$sql sqlt2 "+
                    " WHERE s1.sid =l1.sid"+
                    " AND s2.sid =l2.sid"+
                    " AND sqlt1.sql_id= s2.sql_id"+
                    " AND sqlt2.sql_id= s1.prev_sql_id"+
                    " AND l1.BLOCK =1"+
                    " AND l2.request > 0"+
                    " AND l1.id1 = l2.id1"+
                    " AND l1.id2 = l2.id2 ";

            st = conn.createStatement();
            rs = st.executeQuery(sql);
            outputWriter.write("<table border=1>");
            outputWriter.write("<th><tr><td>Blocking query details</td></tr></th>");
            while (rs.next()) {
                rowCount++;
                blockingStatus = rs.getString("blocking_status");
                outputWriter.write( "<tr>");
                outputWriter.write("<td>"+escapeHtml(blockingStatus) +"</td>");
                outputWriter.write("</tr>");
            }
            outputWriter.write("<tr><td>Number of blocking calls: "+rowCount+" </td></tr>");
            outputWriter.write("</table>");

            if(st != null) {
                st.close();
                st = null;
            }
            // Bind values are fetched only when the detailed query above returned at least one
            // row.
            if(rowCount>0){
            // Selects non-null captured bind values for any statement in either set: the blockers'
            // previous SQL ids or the blocked sessions' current SQL ids. The two IN subqueries
            // repeat the detailed blocking join.
            String bindSql = " select   t.sql_id SQL_ID,"+
                    "  t.sql_text SQL_TEXT,"+
                    "  b.name BIND_NAME,"+
                    " b.value_string BIND_STRING"+
                    "  from"+
                    "  v$sql t inner join v$sql_bind_capture b on (t.sql_id=b.sql_id)"+
                    "\twhere"+
                    "  b.value_string is not null"+
                    "  and (t.sql_id in ("+
                    "SELECT sqlt2.sql_id"+
                    " FROM v$lock l1,"+
                    " v$session s1 ,"+
                    " v$lock l2 ,"+
                    " v$session s2 ,"+
                    " v$sql sqlt1 ,"+
                    " v$sql sqlt2 "+
                    " WHERE s1.sid =l1.sid"+
                    " AND s2.sid =l2.sid"+
                    " AND sqlt1.sql_id= s2.sql_id"+
                    " AND sqlt2.sql_id= s1.prev_sql_id"+
                    " AND l1.BLOCK =1"+
                    " AND l2.request > 0"+
                    " AND l1.id1 = l2.id1"+
                    " AND l1.id2 = l2.id2 "+

                    ")"+
                    " or t.sql_id in ("+
                    "SELECT sqlt1.sql_id"+
                    " FROM v$lock l1,"+
                    " v$session s1 ,"+
                    " v$lock l2 ,"+
                    " v$session s2 ,"+
                    " v$sql sqlt1 ,"+
                    " v$sql sqlt2 "+
                    " WHERE s1.sid =l1.sid"+
                    " AND s2.sid =l2.sid"+
                    " AND sqlt1.sql_id= s2.sql_id"+
                    " AND sqlt2.sql_id= s1.prev_sql_id"+
                    " AND l1.BLOCK =1"+
                    " AND l2.request > 0"+
                    " AND l1.id1 = l2.id1"+
                    " AND l1.id2 = l2.id2 "+
                    ")) ";
            String header = "Bind Variable Values";
            String[][] columnsList = {{"SQL_ID", "SQL_ID"},
                    {"SQL_TEXT", "SQL_TEXT"},
                    {"BIND_NAME", "BIND_NAME"},
                    {"BIND_STRING", "BIND_STRING"}
            };
            // renderQueryTable opens and closes its own statement and reports its own errors, so a
            // failure here does not reach the catch below.
            renderQueryTable(outputWriter, conn, header, bindSql, columnsList);
            }
        } catch (Exception e) {
            // Reached when any earlier step fails; the message and a closing table tag are written
            // after whatever partial table was already sent.
            logger.log(Level.INFO, "Exception", e);
            outputWriter.write("<b>" + "Problem in getting the result. Exception:" + escapeHtml(e.getMessage()));
            outputWriter.write("</table>");

        } finally {
            // st is non-null here only if a step failed after createStatement and before its close
            // above.
            if(st != null) {
                try{
                    st.close();
                }catch(Exception e){
                    logger.log(Level.INFO, "Exception", e);
                }
                st = null;
            }
        }

    }

	/**
	 * Lists statements whose module is 'JDBC Thin Client', newest first. The ORDER BY sits in an
	 * inline view because Oracle assigns ROWNUM before an ORDER BY at the same level. rownum < 500
	 * therefore keeps at most the 499 most recently active rows.
	 */
	private void writeSqlProfile(Connection conn, PrintWriter outputWriter){
    	String sql = "select * from (select parsing_schema_name,sql_text,last_active_time from v$sqlarea "+
    				" where  module='JDBC Thin Client' order by last_active_time desc) where rownum < 500";
    	String header = "SQL Profile";
	    String[][] columnsList = {{"Schema Name","parsing_schema_name"},
	    					{"SQL Query","sql_text"},
	    					{"Last activity", "last_active_time"}
	    };
                renderQueryTable(outputWriter, conn, header, sql, columnsList);

    }

	/**
	 * A null sectionName produces the full status page; any non-null value, whatever its text,
	 * produces only the SQL profile.
	 */
	private void writeSection(Connection conn, PrintWriter outputWriter, String sectionName){
    	 if(sectionName==null){
	        // Joins each session to the SQL text whose hash matches its current statement. The NOT
	        // LIKE filter drops this query's own text from the listing.
	        try (Statement st = conn.createStatement();
	             ResultSet rs = st.executeQuery(" select u.sid,u.serial#,status,substr(u.username,1,12) user_name, s.sql_text"+
	                    " from v$sql s, v$session u "+
	                    " where s.hash_value = u.sql_hash_value "+
	                    "and sql_text not like '%from v$sql s, v$session u%' "+
	                    " order by u.sid ")) {
	            int rowCount = 0;
	            outputWriter.write("<table border=1>");
	            outputWriter.write("<th><tr><td>SID</td><td>Serial#</td><td>Status</td><td>User</td><td>SQL</td></tr></th>");
	            while (rs.next()) {
	              rowCount++;
	              outputWriter.write("<tr>");
	              outputWriter.write("<td>"+escapeHtml(rs.getString("sid"))+"</td>");
	              outputWriter.write("<td>"+escapeHtml(rs.getString("serial#"))+"</td>");
	              outputWriter.write("<td>"+escapeHtml(rs.getString("status"))+"</td>");
	              outputWriter.write("<td>"+escapeHtml(rs.getString("user_name"))+" </td>");
	              outputWriter.write("<td>"+escapeHtml(rs.getString("sql_text"))+" </td>");
	              outputWriter.write("</tr>");
	            }
	            outputWriter.write("</table>");

	            // The count line is written after the table closes, so it appears below it; zero
	            // rows gives "No query is running".
	            if (rowCount == 0) {
	                outputWriter.write("No query is running");
	            } else {
	                outputWriter.write("Total number of query running: "+rowCount);
	            }
	        } catch (Exception e) {
	        	// Only logged; no error text is written, and the lock report below still runs on
	        	// the same connection.
	        	logger.log(Level.INFO, "Exception", e);
	        }
	        outputWriter.println("");
	        outputWriter.println("");
	        writeLockReport(conn, outputWriter);
	        outputWriter.println("");
	        outputWriter.println("");
	        // Link back to dbstatus.do with profile=true for the SQL profile view.
	        outputWriter.write("<br><br><br><a href=dbstatus.do?profile=true>Oracle SQL Profile</a><br>");
    	 }else{
    	 writeSqlProfile(conn, outputWriter);
    	 }
    }


    /**
     * Owns the connection for the whole report: every helper borrows conn, and only the finally
     * block here closes it. sectionName is used only on the Oracle branch.
     */
    public void doMain(PrintWriter outputWriter, String sectionName) {
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            conn = ConnectionUtil.getConnection();
            // databaseType 0: MySQL, 1: Oracle
            if (ConnectionUtil.databaseType == 0) {
                st = conn.createStatement();
                rs = st.executeQuery("SHOW ENGINE INNODB STATUS");
                // SHOW ENGINE INNODB STATUS returns a single row whose STATUS column holds the
                // whole report as one text block.
                if (rs.next()) {
                    String innodbStatus = rs.getString("STATUS");
                    outputWriter.write(" innodb_status=" + escapeHtml(innodbStatus));
                } else {
                    outputWriter.write("Innodb status returns null....");
                }
                // Closed before the renderQueryTable calls, which each open their own statement on
                // the same connection.
                if(st != null) {
                    st.close();
                    st = null;
                }
                String headerName = "Process List";
                String sql = "SHOW processlist";
                // Second entries are result column labels for the MySQL SHOW output, matched
                // case-insensitively by getString.
                String[][] columnsList = {{"ID", "id"},
                        {"User", "user"},
                        {"Host", "host"},
                        {"Database", "DB"},
                        {"Command", "command"},
                        {"Time", "time"},
                        {"State", "state"},
                        {"Info", "info"}
                };

                renderQueryTable(outputWriter, conn, headerName, sql, columnsList);
                headerName = "Variables";
                sql = "SHOW variables";
                String[][] variableColumns = {{"Variable Name", "variable_name"},
                        {"Value", "value"}
                };

                renderQueryTable(outputWriter, conn, headerName, sql, variableColumns);

                headerName = "Status";
                sql = "SHOW status";
                String[][] statusColumns = {{"Variable Name", "variable_name"},
                        {"Value", "value"}
                };

                renderQueryTable(outputWriter, conn, headerName, sql, statusColumns);
                outputWriter.write("</table>");
            } else if (ConnectionUtil.databaseType == 1) {
            	// Passes sectionName through so the Oracle branch can choose between the full page
            	// and the SQL profile.
            	writeSection(conn,outputWriter,sectionName);
            }else{
            	outputWriter.write("Not support for this database");
            }
        } catch (Exception e) {
            // Any failure, including a failed getConnection, is only logged; output written so far
            // stays in the writer.
            logger.log(Level.INFO, "Exception", e);
        } finally {
            // Each resource closes in its own try so that a failure closing one does not stop the
            // others from closing.
            if(st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                }
                st = null;
            }
            if(rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                }
                rs = null;
            }
            // conn is null here when getConnection threw, so nothing is closed.
            if(conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                }
                conn = null;
            }
        }
    }

    /**
     * Expects the output file path as the first argument. Without it, the method logs and returns
     * without creating a file.
     */
    public static void main(String[] args) throws Exception {
        // Set before doMain calls ConnectionUtil.getConnection.
        SetupConfig.connection_standalone = true;
        String outputPath = "";
        if (args.length > 0) {
            outputPath = args[0];
        } else {
            logger.log(Level.INFO, "Error: Invalid args ....");
            return;
        }

        DBStatusUtil dbStatus = new DBStatusUtil();
        PrintWriter outputWriter = null;

        // FileOutputStream creates or truncates the file; if it cannot be opened, the exception
        // propagates out of main.
        outputWriter = new PrintWriter(new FileOutputStream(new File(outputPath)));
        // A null section name selects the full status page on Oracle.
        dbStatus.doMain(outputWriter,null);
         // close flushes the buffered report to the file; PrintWriter records write errors
         // internally instead of throwing them.
         outputWriter.close();
    }


}
