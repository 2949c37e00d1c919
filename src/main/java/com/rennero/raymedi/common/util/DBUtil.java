package com.rennero.raymedi.common.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class DBUtil {
	
	private static final Logger logger = Logger.getLogger ("DBUtil.class");
	
	/**
	 * This is commonly used in many places. so keeping this as the final member rather than calling every time.
	 */
	private static final char[] lineSeparator = System.getProperty ("line.separator").toCharArray ();
	
	/**
	 * This propery is used to store the database properties, so that we can give meaningfull error message to the users if required.
	 * Right now please use only for the DB2 database.
	 */
	private static Properties errorProperties = new Properties();

	/**
	 * This flag is used to log the query information for debugging purpose. by default disabled.
	 * It is enabled when the common build xml exists (development environment).
	 */
	private static boolean queryLogStatus = false;
	
	private static boolean requestLogStatus = false;
	
	private static boolean queryLogBasicLevel;
	
	static {
		// Query logging starts on only where the common build file exists; setQueryLogStatus can
		// change it at run time.
		if (SetupConfig.common_build_xml_exists ) {
			logger.log(Level.INFO, "debug exists....");
			queryLogStatus = true;
		}
		
		/**
		 * Load the database specific error properties. if not found, log it.
		 */
		InputStream isLoadFile = null;
		// The file name comes from the configured database type. A missing or unreadable file is
		// only logged, and errorProperties then stays empty.
		String errorFileName = ConnectionUtil.getDatabaseEnumName (ConnectionUtil.databaseType) +  "_error.properties"	;
		String resourcePath = "/com/rennero/raymedi/common/resources/" + errorFileName;
		
		try {
			isLoadFile = DBUtil.class.getResourceAsStream (resourcePath);
			
			if (isLoadFile == null ) {
				logger.log(Level.INFO, "resource_path="+resourcePath);
				Exception nf = new Exception ("Could not able to get the resource file : " + errorFileName);
				logger.log(Level.INFO, "Exception", nf);
			} else {
				errorProperties.load (isLoadFile);
			}
		} catch (Exception exc) {
			logger.log(Level.INFO, "resource_path="+resourcePath);
			logger.log(Level.INFO, "Exception", exc);
		} finally {
			if (isLoadFile != null) {
				try {
					isLoadFile.close ();
				} catch (Exception exc) {
					logger.log(Level.INFO, "Exception", exc);
				}
			}
		}
		
		// Basic-level logging starts enabled, so querylogBasic depends only on queryLogStatus
		// until setQueryLogBasicLevel(false) is called.
		queryLogBasicLevel = true;
		
	}
	
	/**
	 * default Constructor.
	 */
	private DBUtil () {}
	
	/**
	 * This is same as getQueryLogStatus.
	 * @return
	 */
	public static boolean isQueryLog () {
		return queryLogStatus;
	}
	
	/**
	 * this will return whether querylog information being printed or not.
	 * @return
	 */
	public static boolean getQueryLogStatus () {
		return queryLogStatus;
	}
	
	/**
	 * This can be used to enable and disable querylog status
	 * @param queryLogStatus
	 */
	public static void setQueryLogStatus (boolean queryLogStatus) {
		DBUtil.queryLogStatus = queryLogStatus;
	}

	
	public static boolean getRequestLogStatus () {
		return requestLogStatus;
	}
	
	public static void setRequestLogStatus (boolean requestLogStatus) {
		DBUtil.requestLogStatus = requestLogStatus;
	}
	
	/**
	 * This method can be used to avoid the unwanted condition check for every statement in java code to check whether it is debug or not and print
	 * the stmt only of debug enabled.
	 * 
	 * make sure the above condition in the object to be printed is not an expensive one, else it degrades performance. 
	 * For ex to print the query information in a method if it is debug enabled. in that case we are calling the method getXYZ and its an expensive operation. 
	 * In that case we would better call the method for every time.
	 * 
	 * @param debugInfo
	 */
	public static void querylog (final StringBuilder debugInfo) {
		if (queryLogStatus) {
			logger.log(Level.INFO, debugInfo.toString());
		}
	}
	
	/**
	 * This method can be used to avoid the unwanted condition check for every statement in java code to check whether it is debug or not and print
	 * the stmt only of debug enabled.
	 * 
	 * make sure the above condition in the object to be printed is not an expensive one, else it degrades performance. 
	 * For ex to print the query information in a method if it is debug enabled. in that case we are calling the method getXYZ and its an expensive operation. 
	 * In that case we would better call the method for every time.
	 * @param valueOfMethodToBePrinted
	 */
	public static void querylog (final String valueOfMethodToBePrinted) {
		if (queryLogStatus) {
			logger.log(Level.INFO, valueOfMethodToBePrinted);
		}
	}
	
	/**
	 * Display the given string name along with its value.
	 * @param mySystemValue is any system value to be printed for debugging purpose. for ex int mycount can passed as "mycount" - which is used to print in logger.
	 * @param orgSystemValue is the real system value which will be converted to string to display in the query log. in the above ex this will be mycount
	 */
	public static void querylog (final String mySystemValue, final String orgSystemValue) {
		if (queryLogStatus) {
			// The name, the separator and the value go out as three separate log records.
			logger.log(Level.INFO, mySystemValue);
			logger.log(Level.INFO, ":");
			logger.log(Level.INFO, orgSystemValue);
		}
	}

	/**
	 * This method will enable / disable the querylog statement only for the basic logging statements.
	 * @param qbl
	 */
	public static void setQueryLogBasicLevel(final boolean qbl) {
		queryLogBasicLevel = qbl;
	}
	
	public static boolean getQueryLogBasicLevel() {
		return queryLogBasicLevel;
	}
	
	/**
	 * This is used for content (like Json, XML) that will be printed only if both the query log and the basic level flags are set to true.
	 * @param valueOfMethodToBePrinted
	 */
	public static void querylogBasic (final String valueOfMethodToBePrinted) {
		// Both flags must be set. With queryLogStatus off, nothing prints whatever the basic level
		// is.
		if (queryLogStatus && queryLogBasicLevel) {
			logger.log(Level.INFO, valueOfMethodToBePrinted);			
		} 
	}
	
	/**
	 * This method to analyze the SQL exception and tries to give meaningful information for the developers.
	 * 
	 * @param stmt
	 * @param exc
	 */
	public static void analyzeSQLException (final Statement stmt, Exception exc) {
		try {
			// Any failure here, including a null statement or a closed one whose connection cannot
			// be read, is only logged, so diagnostics never throw back into the caller's error
			// handling.
			analyzeSQLException (stmt.getConnection(), exc);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
		}
	}
	
	/**
	 * Prints diagnostic info from an exception (normally one detected at runtime).
	 */
	public static void analyzeSQLException (final Connection connection, final Exception exc) {
		analyzeSQLException (connection, exc, null);
	}
	
	/**
	 * Prints diagnostic info from an exception (normally one detected at runtime).
	 * @param query the query which caused the exception, may be null.
	 */
	public static void analyzeSQLException (final Connection connection, final Exception exc, final String query) {
		
		// Request details are printed only when the current thread carries a request with an
		// authenticated remote user.
		HttpServletRequest currentServletRequest = CurrentThreadUtil.getHttpServletRequest ();
		if (currentServletRequest != null && currentServletRequest.getRemoteUser () != null) {
			DebugUtil.printRequestDetails (currentServletRequest);
		}
			
		if (connection != null) {
			try {
				logger.log(Level.INFO, "User Name:" + connection.getMetaData ().getUserName () +" ============");
			} catch (Exception exc1) {
				logger.log(Level.INFO, "Unexpected error", exc1);
			 }
		}

		String exMessage = exc.getMessage ();
		// A null message becomes an empty string so the contains checks below never throw.
		String lowerMessage = (exMessage == null ? "" : exMessage.toLowerCase());
		// the message together with the messages of all chained SQL exceptions
		String allMessages = lowerMessage;
		if (exc instanceof SQLException) {
			SQLException sException = (SQLException) exc;
			
			// A do-while so the top exception is always logged, even when getNextException returns
			// null straight away.
			do {
				allMessages = allMessages + " " + sException.getMessage ();
				logger.log(Level.INFO, "***   SQLCode: " + sException.getErrorCode () +
						" SQL State: " + sException.getSQLState () +
						" mesg=" + sException.getMessage ());
			} while ((sException = sException.getNextException ()) != null);
		}
		
		/**
		 * Print the thread dump to the system output stream
		 */
		if ( (lowerMessage.contains("deadlock")) ||
			 (lowerMessage.contains("lock wait")) ) {
			
			// Database type codes used in this class: 0 MySQL, 1 Oracle, 4 DB2, 5 PostgreSQL.
			if (ConnectionUtil.databaseType == 0) { // MySQL
				printMySqlProcessList (connection);
				printMySqlInnoDBStatus (connection);
			} else if (ConnectionUtil.databaseType == 1) { // Oracle
				printResult (connection, "SELECT OWNER, OBJECT_NAME FROM V$SEGMENT_STATISTICS WHERE STATISTIC_NAME = 'ITL waits' AND VALUE > 0", new String[] {"OWNER","OBJECT_NAME"});
				printResult (connection, " select u.sid,u.serial#,status,substr(u.username,1,12) user_name, s.sql_text " + 
										  " from v$sql s, v$session u " + 
										  " where s.hash_value = u.sql_hash_value" + 
										  " and sql_text not like '%from v$sql s, v$session u%' " + 
										  " order by u.sid ", 
							 new String[]{"sid", "serial#", "status", "user_name", "sql_text"});
			} else {
				logger.log(Level.INFO, "Deadlock trace not yet implemeted ....");
			}
			
			DebugUtil.printThreadDumpInText (System.out);
		} else if (lowerMessage.contains("#sql")) {
			
			// This branch runs the MySQL dumps whatever the configured database type is.
			printMySqlProcessList (connection);
			printMySqlInnoDBStatus (connection);
			DebugUtil.printThreadDumpInText (System.out);
			
		} else if (lowerMessage.contains ("too many connections") || 
				lowerMessage.contains ("pool exhausted")) {
			DBCPUtil.printConnectionDetails ();
		} else if (lowerMessage.contains ("unique constraint")) {
			if (ConnectionUtil.databaseType == 1) { // Oracle
				printOracleConstraintDetails (exc);
			} else {
				logger.log(Level.INFO, "*** unique constraint error not handled for this database type");
			}
		}
		
		// This second chain runs independently of the first, so one message can trigger dumps from
		// both chains.
		if (ConnectionUtil.databaseType == 1) { // Oracle
			if ((lowerMessage.contains ("tns:listener")) ||
					lowerMessage.contains ("no appropriate")) {
				DBCPUtil.printConnectionDetails ();
			} else if (lowerMessage.contains ("integrity constraint")) {
				printOracleConstraintDetails (connection, exc, query);
			} else if (allMessages.contains ("invalid")) {
				printOracleInvalidState (connection, allMessages);
			} else if (lowerMessage.contains ("maximum open cursor")) {
				DBCPUtil.printConnectionDetails ();
				
				DebugUtil.printThreadDumpInText (System.out);
				
				printOpenCursors ();
			}
		} else if (ConnectionUtil.databaseType == 4) { // DB2
			
			//Possibility in assinging null value to integeger/float value....
		
			if (exc instanceof SQLException) {
				SQLException sqlExc = (SQLException) exc;
				String sqlState = sqlExc.getSQLState ();
				String mesg = sqlExc.getMessage ();
				int errorCode = sqlExc.getErrorCode ();
				
				// If the properties file failed to load in the static block, this lookup finds
				// nothing and the fallback text is used.
				String sqlStateStr = errorProperties.getProperty (sqlState);
				if (sqlStateStr == null) {
					sqlStateStr = " *** This sqlstate code is not defined in db2_error.properties file. ";
				}
				
				if (mesg.contains ("DECFLOAT")) {
					sqlStateStr += "\n Please check the query. Possibility in assinging null value to integeger/float value....";
				} else if (errorCode == -4228) {
					sqlStateStr  +=  "\n Error may occur due to not enough LOGBUFSZ,APPLHEAPSZ,LOGFILSIZ,LOGPRIMARY,LOGSECOND .... Please check the document to increase the db parameters";
				}
				
				
				logger.log(Level.INFO, "**** SQLState:"+sqlState +" : " +sqlStateStr);
					
			}
		}
		
		/*
		 * View duplicate data for the oracle sql error - ORA-02437
		 */
		if (query != null && lowerMessage.toLowerCase ().contains ("ORA-02437:".toLowerCase ())) {
			printDuplicateRows (connection, query);
		}

	}
	
	/**
	 * Print Open cursors for ORACLE DB
	 */
	public static void printOpenCursors ()
	{
		try (Connection connection = ConnectionUtil.getConnection ())
		{
			String query = "select  SQL_TEXT, count(*) as open_cursors, USER_NAME from v$open_cursor" + 
					" where sid in (select s.sid from v$sesstat a, v$statname b, v$session s" + 
					" where a.statistic# = b.statistic#  and s.sid=a.sid and b.name = 'opened cursors current' and s.username is not null)" + 
					" and cursor_type='OPEN' and user_name not in ('SYSMAN', 'DBSNMP','SYS')" + 
					" and SQL_TEXT not like 'table%' group by SQL_TEXT, USER_NAME order by count(*) desc";
			try (PreparedStatement stmt = connection.prepareStatement (query) )
			{
				try (ResultSet rs = stmt.executeQuery ())
				{
					logger.log(Level.SEVERE, "List of open cursors : ");
					while (rs.next ()) {
						logger.log(Level.SEVERE, String.format ("Query: %s, Cursor Count: %s, User Name: %s", rs.getString ("SQL_TEXT"),rs.getInt ("open_cursors"),rs.getString ("USER_NAME")));
					}
				}
			}
		} catch (Exception exc) {
			logger.log(Level.SEVERE,"Exception while printing open cursors", exc);
		}
	}
	
	/**
	 * This method is to print the duplicate rows
	 * This will take care of only the single table and it prints the result of a query of the form: 
	 * 
		SELECT count(*) as cnt , COL1, COL2
		from TABLE_NAME 
		group by  COL1, COL2
		having  count(*) > 1 
	 * @param conn
	 * @param query the insert query to be parsed for the table and column names
	 */
	private static void printDuplicateRows (final Connection conn, String query)
	{
		try {
			logger.log(Level.INFO, " Duplicate data .... will retirve ....... 11111111111");
			// The parsed map must hold "table" and "columnlist". For table T with columns [A, B],
			// the query built below is "SELECT count(*) as cnt , A, B from T group by A, B having
			// count(*) > 1 ".
			HashMap queryInfoMap = SQLQueryParser.parseSQLQuery (query);
			logger.log(Level.INFO, "queryInfoMap="+queryInfoMap);
			String tableName = (String) queryInfoMap.get ("table");
			ArrayList columnNames = (ArrayList) queryInfoMap.get ("columnlist");
			
			StringBuilder sb = new StringBuilder (1024);
			String[] resultColumns = new String[columnNames.size() + 1];
			sb.append ("SELECT count(*) as cnt ");
			for (int i=0; i < columnNames.size (); i++) {
				sb.append (", ");
				sb.append (columnNames.get(i));
				resultColumns[i] = (String) columnNames.get (i);
			}
			// "cnt" is listed last for printing. printResult reads values by column label, so this
			// order only sets the order of the output columns.
			resultColumns[columnNames.size ()] = "cnt";
			sb.append (" from ");
			sb.append (tableName);
			sb.append (" group by ");
			for (int i=0; i< columnNames.size (); i++) {
				if (i != 0) {
					sb.append (", ");
				}
				sb.append (columnNames.get(i));
			}
			sb.append (" having ");
			sb.append (" count(*) > 1 ");
			
			String formed_query = sb.toString();
			
			logger.log(Level.INFO, "Duplicate  Identify query:: " + formed_query);
			printResult (conn, formed_query, resultColumns);
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception while parsing the query: ", exc);
		}
	}	
	
	/**
	 * This method was implemented to identify the SQL WARNING.
	 * 
	 * 1. It an error will happen during object creation (like procedure) then it will return as SQLWARNING.
	 * 2. This warning does not come to the exception catch block.
	 * 3. SQL warning occurs mainly when compilation error occurs okring the trigger object creation/
	 * 
	 * This also check warning during object creation/replace command.
	 * @param conn
	 * @param sql
	 */
	public static void analyzeSQLWarning (final Connection conn, String sql, final SQLWarning sqlWarning) {
		// Only Oracle warnings are analyzed. Other types log and return before sql is read.
		if (ConnectionUtil.databaseType != 1) { // Oracle
			logger.log(Level.INFO, "Return without processing. DatabaseType: "+ConnectionUtil.databaseType +" is not yet supported");
			return;
		}
		
		// Only the first 100 characters are examined, which is enough for the prefix and the
		// object name.
		int len = sql.length ();
		if (len > 100) {
			len = 100;
		}
		
		sql = sql.substring (0, len);
		String lessSql = sql.toUpperCase ();
		if (lessSql.startsWith ("CREATE OR REPLACE PROCEDURE") || lessSql.startsWith ("CREATE OR REPLACE TRIGGER") ) {
			//nothing.	
		} else {
			logger.log(Level.INFO, "Return without processing. Unable to parse the query. "+lessSql+" ....");
			return;
		}
		
		//typically replace message is of form CREATE OR REPLACE PROCEDURE
		String[] s = lessSql.split (" "); //Using spit since length is not so huge.
		String code_name = s[4]; 
		int parenIndex = code_name.indexOf ('(');
		if (parenIndex >= 0) {
			code_name = code_name.substring (0, code_name.indexOf ('('));
		}
		
		logger.log(Level.INFO, "Procedure or function Name processed :: " + code_name);
		StringBuilder sb = getOracleUserError (conn, code_name);
		logger.log(Level.INFO, sb.toString ());
	}
	
	
	public static void printOracleConstraintDetails (final Exception exc) {
		printOracleConstraintDetails (null, exc, null);
	}
	
	public static void printOracleConstraintDetails (final Connection conn, final Exception exc, final String query) {
		
		String emsg = exc.getMessage ();
		String cons_name = null;
		String cons_owner = "";
		// A system-generated constraint name is found first through ".SYS_". In that case
		// cons_owner stays empty, and the dictionary query below is not filtered by owner.
		int dotIndex = emsg.indexOf (".SYS_");
		if (dotIndex < 0) {
			// Otherwise the owner is read between '(' and the first '.' after "integrity
			// constraint". For "... integrity constraint (APP.FK_X) violated" this gives owner
			// "APP" and, below, name "FK_X".
			int constraintTextIndex = emsg.indexOf ("integrity constraint");
			if (constraintTextIndex > 0) {
				int openParenIndex = emsg.indexOf ('(', constraintTextIndex);
				dotIndex = emsg.indexOf ('.', constraintTextIndex);
				if (openParenIndex > 0 && dotIndex > 0) {
					cons_owner = emsg.substring (openParenIndex + 1, dotIndex);
				}
			}
		}
		int closeParenIndex; 
		
		// The name runs from just after the dot to the next ')'. With no dot or no closing
		// parenthesis, cons_name stays null and nothing is queried.
		if (dotIndex > 0) {
			closeParenIndex = emsg.indexOf (')', dotIndex);
			if (closeParenIndex > 0) {
				cons_name = emsg.substring (dotIndex + 1, closeParenIndex);
			}
		}
		
		if (cons_name != null) {
			
			Connection constraint_conn = null;
			
			Statement stmt = null;
			ResultSet rs = null;
			
			if (ConnectionUtil.databaseType != 1) { // Oracle
				logger.log(Level.INFO, "Currently printOracleConstraintDetails implemented only for oracle.");
			} else {
				String owner_info= "";
				if (cons_owner != null && cons_owner.length () > 0) {
					owner_info = " AND a.owner='"+  cons_owner.toUpperCase () +  "' ";
				}

				String constraint_qry =  "select a.owner,a.constraint_name ,child.position position , child.table_name child_tab_name , child.column_name child_col_name, " +
						"parent.table_name parent_tab_name , parent.column_name parent_col_name " +
						"from dba_constraints a " +
						"inner join dba_cons_columns child on child.owner=a.owner and child.table_name=a.table_name and child.constraint_name=a.constraint_name  " +
						"left join dba_cons_columns parent on parent.owner=a.owner and parent.constraint_name=a.r_constraint_name and child.position=parent.position " +
						"where a.constraint_name='" + cons_name + "' " + owner_info + " order by 1,2,3";
	
				StringBuilder sb = new StringBuilder (1024);
				sb.append ("Costraint name: ").append (cons_name).append (lineSeparator);
				try {
					// A fresh connection is taken for the dictionary query because conn is null
					// when this is reached through the single-argument overload. It is closed in
					// the finally block.
					constraint_conn = ConnectionUtil.getConnection ();
					stmt = constraint_conn.createStatement ();
					rs = stmt.executeQuery (constraint_qry);
					
					sb.append ("username constraint_name  position  child_tablename child_colname parent_tablename parent_colname").append (lineSeparator);
					while (rs.next ()) {
						sb.append (" ").append (rs.getString (1)).append (" ");
						sb.append (rs.getString (2)).append (" ");
						sb.append (rs.getString (3)).append (" ");
						sb.append (rs.getString (4)).append (" ");
						sb.append (rs.getString (5)).append (" ");
						sb.append (" ").append (rs.getString (6));
						sb.append (" ").append (rs.getString (7));
						sb.append (lineSeparator);
					}
					sb.append ("=================================================");
					
					logger.log(Level.INFO, sb.toString ());
				} catch (Exception inner) {
					logger.log(Level.INFO, sb.toString ());
					logger.log(Level.INFO, "Exception", inner);
				} finally {
					if (rs != null) {
						try {
							rs.close ();
						} catch (Exception inner) {
							logger.log(Level.INFO, "Exception", inner);
						}
					}
					
					if (stmt != null) {
						try {
							stmt.close ();
						} catch (Exception inner) {
							logger.log(Level.INFO, "Exception", inner);
						}
					}
					
					if (constraint_conn != null) {
						try {
							constraint_conn.close ();
						} catch (Exception inner) {
							logger.log(Level.INFO, "Exception", inner);
						}
					}
					
				}
			}
		}
		
		/*
		 * Adding verify data for foriegn key violation error
		 */
		if (conn != null && query != null && query.length () > 0 && cons_name != null) {
			printFKerrorData (conn, query, cons_owner ,cons_name);
		} else {
			logger.log(Level.INFO, "Skipped printFKerrorData ... [c="+conn+" query="+query+", cons_name="+cons_name);
		}
	}
	
	/**
	 * This method will dump the MYSQL INNODB status information.
	 * @param conn
	 */
	public static void printMySqlInnoDBStatus (Connection conn) {
		
		if (conn == null) {
			logger.log(Level.INFO, "Connection is null. Could not able to get the innodb status");
			return;
		}
		
		try (Statement stmt = conn.createStatement ()) {
			try (ResultSet rs = stmt.executeQuery ("SHOW ENGINE INNODB STATUS")) {
				// Only the first row is read, and only its STATUS column.
				if (rs.next ()) {
					String status = rs.getString ("STATUS");
					logger.log(Level.INFO, " innodb_status=" + status);
				} else {
					logger.log(Level.INFO, "Innodb status returns null....");
				}
			} 
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		}
	}
	
	/**
	 * This method will dump the mysql process list for analyze purpose.
	 * @param conn
	 */
	public static void printMySqlProcessList (final Connection conn) {
		printResult (conn, "SHOW FULL PROCESSLIST", new String[]{"id", "user", "host", "DB", "command", "time", "state","info"});
	}
	
	/*
	 * Executes the query and logs the given columns of every row, for debugging purpose.
	 */
	public static void printResult (final Connection conn, String query, String[] columns) {
		ResultSet rs = null;
		Statement stmt = null;
		
		StringBuilder sb = new StringBuilder (1024);
		try {
			// A null connection fails here and is only logged, like any other query error.
			stmt = conn.createStatement ();
			rs = stmt.executeQuery (query);
			
			sb.setLength (0);
			sb.append (" === Result === ").append (lineSeparator);
			for (String col : columns) {
				sb.append (col).append (" |    ");
			}
			sb.append (lineSeparator);
			
			while (rs.next ()) {
				for (String col : columns) {
					sb.append (" ").append (rs.getString (col)).append (" | ");
				}
				sb.append (lineSeparator);
				// The buffer is logged and cleared about every 50000 characters, so a long result
				// does not become one huge log record. The header goes out only with the first
				// chunk.
				if (sb.length () > 50000) {
					logger.log(Level.INFO, sb.toString ());
					sb.setLength (0);
				}
			}
			logger.log(Level.INFO, sb.toString ());
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		} finally {
			if (stmt != null) {
				try {
					stmt.close ();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception", e);
				}
			}
			
			if (rs != null) {
				try {
					rs.close ();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception", e);
				}
			}
		}
	}
	
	public static void printOracleConnectionSettings(final Connection connection) {
		if (ConnectionUtil.databaseType != 1) { // Oracle
			logger.log(Level.INFO, "printOracleConnectionSettings method is allowed only for Oracle.");
			return;
		}
		
		String[] systemVariables = new String[] {"SESSIONID", "LANGUAGE", "INSTANCE", "NLS_CURRENCY",
				 "NLS_DATE_FORMAT", "NLS_DATE_LANGUAGE", 
				 "NLS_SORT", "CURRENT_USER", "DB_NAME", 
				 "HOST", "IP_ADDRESS"
				};
		
		// Each variable gets its own query and its own catch, so one failing sys_context lookup
		// does not stop the rest from printing.
		for (String variableName : systemVariables) {
			String query = "SELECT \tsys_context('USERENV','" + variableName + "') as VARIABLE_VALUE from dual ";
			try (Statement stmt = connection.createStatement ()) {
				try (ResultSet rs = stmt.executeQuery (query)) {
					String value = "";
					if (rs.next ()) {
						value = rs.getString ("VARIABLE_VALUE");
					} else {
						value = "-- Not Defined --";
					}
					logger.log(Level.INFO, "SYS_CONTEXT('USERENV','" + variableName + "') = \""+value+"\"");
				} 
			} catch (Exception exc) {
				logger.log(Level.INFO, "Problem in getting the sys_context for '" + variableName +"' ");
				logger.log(Level.INFO, "Exception", exc);
			}
		}
	}
	
	
	/**
	 * This will get the dump of the error data, of the foriegn key constraint.
	 * This will comes to play mainly when error occurs in merge statement.
	 * @param connection
	 * @param mergeQuery
	 * @param cons_owner
	 * @param cons_name
	 */
	public static void printFKerrorData (final Connection connection, String mergeQuery, String cons_owner, String cons_name) {

		String owner_info= "";
		if (cons_owner != null && cons_owner.length () > 0) {
			owner_info = " AND a.owner='"+  cons_owner.toUpperCase () +  "' ";
		}
	
		// A non-MERGE query is only noted in the log, and processing still continues.
		if (!mergeQuery.startsWith ("MERGE")) {
			logger.log(Level.INFO, "As of now only MERGE query is supported");
		}
		
		String constraint_qry =  "select a.owner,a.constraint_name ,child.position position , child.table_name child_tab_name , child.column_name child_col_name, " +
		"parent.table_name parent_tab_name , parent.column_name parent_col_name " +
		"from dba_constraints a " +
		"inner join dba_cons_columns child on child.owner=a.owner and child.table_name=a.table_name and child.constraint_name=a.constraint_name " +
		"left join dba_cons_columns parent on parent.owner=a.owner and parent.constraint_name=a.r_constraint_name and child.position=parent.position " +
		"where a.constraint_name='" + cons_name + "' " + owner_info + " order by 1,2,3";
		
		/*
		 * From the constraint columns, form a query which lists the rows of the merge source table
		 * that have no matching row in the parent table.
		 */
		String formed_query_collist = "";
		String formed_query_column_names = "";
		String formed_query_parent_table_name = null;
		String formed_query_on_criteria = "";
		String formed_query_where_criteria = "";
		
		try (Statement stmt = connection.createStatement ()) {
			try (ResultSet resultSet = stmt.executeQuery (constraint_qry)) {
				while (resultSet.next ()) {
					String parent_tab_name = resultSet.getString ("parent_tab_name");
					String parent_col_name = resultSet.getString ("parent_col_name");
					String child_col_name = resultSet.getString ("child_col_name");
					
					// The child column is aliased to its own name so printResult can read it back
					// through the names split from formed_query_column_names.
					formed_query_collist += ",a." + child_col_name + " " + child_col_name;
					formed_query_column_names += "," + child_col_name;
					formed_query_parent_table_name = parent_tab_name;
					formed_query_on_criteria += (formed_query_on_criteria.length () > 0 ? " AND" : "") + " b." + parent_col_name + "= a." + child_col_name + " ";
					formed_query_where_criteria += "OR b." + parent_col_name + " is NULL ";
				}
				formed_query_collist = formed_query_collist.substring (1); //Remove leading comma
				formed_query_column_names =  formed_query_column_names.substring (1); //Remove leading comma 
				formed_query_where_criteria =  formed_query_where_criteria.substring (3); //remove leading OR 
				
			} 
		} catch (Exception exc) {
			logger.log(Level.INFO, "Problem in getting the data: ", exc);
		}
							
		logger.log(Level.INFO, "formed_query_collist="+formed_query_collist);
		logger.log(Level.INFO, "formed_query_parent_table_name="+formed_query_parent_table_name);
		logger.log(Level.INFO, "formed_query_on_criteria="+formed_query_on_criteria);
		logger.log(Level.INFO, "formed_query_where_criteria="+formed_query_where_criteria);
		
		try {
			// The merge parser must return the source table under the key "merge_from_tablename".
			// It is used as alias "a" against the parent table as "b".
			HashMap map = SQLQueryParser.parseMergeSQLQuery (mergeQuery);
			String merge_from_tablename = (String) map.get ("merge_from_tablename");
			
			String final_query = "SELECT " + formed_query_collist + " from " + merge_from_tablename + " a " +
	                   " left join "+ formed_query_parent_table_name  + " b " +
	                   " on " + formed_query_on_criteria + " where " + formed_query_where_criteria ;
			logger.log(Level.INFO, "merge_from_tablename=" + merge_from_tablename);
			logger.log(Level.INFO, "final_query="+ final_query);
			String child_columns[] = formed_query_column_names.split (",");
			
			printResult (connection, final_query, child_columns);
			
		} catch (Exception exc) {
			logger.log(Level.INFO, "Problem in parsing the merge query::" + mergeQuery);
		}
	}
	
	
	/**
	 * emsg is the combined message text from analyzeSQLException, so it may contain several
	 * chained messages.
	 */
	public static void printOracleInvalidState (final Connection conn, final String emsg) {
		String tableOrIndex = null;
		
		String emsgLowercase  = emsg.toLowerCase ();
		
		if (conn == null) {
			logger.log(Level.INFO, "connection is null. Return without processing.");
			return;
		}
		
		if (emsgLowercase.contains ("package or function")) {
			// For this message form the object name is taken as the fifth space-separated word and
			// upper-cased.
			String[] s = emsgLowercase.split (" ");
			if (s.length < 5) {
				logger.log(Level.INFO, "Expected message is not in correct format. Return without processing. s="+Arrays.toString (s));
				return;
			}
			tableOrIndex = s[4].toUpperCase ();
		} else if (emsgLowercase.contains ("pls-00905")) {

			// For a message shaped like "pls-00905: object app.p1 is invalid", the third word
			// "app.p1" becomes "P1": it is upper-cased, and everything up to the first dot is
			// dropped.
			String plsMessage = emsgLowercase.substring (emsgLowercase.indexOf ("pls-00905"));
			String[] s = plsMessage.split (" ");
			if (s.length < 5) {
				logger.log(Level.INFO, "Expected message is not in correct format. Return without processing. s="+Arrays.toString (s));
				return;
			}
			
			tableOrIndex = s[2].toUpperCase ();
			
			int firstDotIndex = tableOrIndex.indexOf ('.');
			
			if (firstDotIndex >= 0) {
				tableOrIndex = tableOrIndex.substring (tableOrIndex.indexOf ('.') + 1);
			}
			
		} else {
			logger.log(Level.INFO, "Not supported error emessage: " + emsgLowercase);
			return;
		}
		
		StringBuilder sb = getOracleUserError (conn, tableOrIndex);
		logger.log(Level.INFO, sb.toString ());
	}
	
	/**
	 * This method can be used to get the oracle user error (find the error particular to particular procedure/function/trigger and so on ..)
	 * This is specific to oracle database. Note it will dump the code of the procedure and procedure error message
	 * @param conn
	 * @param procName that needs to be analyzed for error.
	 */
	public static StringBuilder getOracleUserError (final Connection conn, final String procName) {
		// The header is written before any query runs, so a result is returned even when both
		// lookups fail.
		StringBuilder sb = new StringBuilder (1024);
		sb.append ("Error message for the procedure or function : '").append (procName).append ("'").append (lineSeparator);
		
		try (Statement stmt = conn.createStatement ()) {
			// The user_errors lookup uses procName exactly as given, while the all_source lookup
			// below upper-cases it. Each lookup fails independently and only logs.
			try (ResultSet resultSet = stmt.executeQuery ("SELECT * from user_errors where name='" + procName + "' order by NAME,TYPE,SEQUENCE,LINE,POSITION")) {
				boolean isErrorFound = false;
				while (resultSet.next ()) {
					isErrorFound = true;
					sb.append ("User Error: ").append (resultSet.getString ("NAME")).append (lineSeparator);
					sb.append ("   type :").append (resultSet.getString ("TYPE")).append (lineSeparator);
					sb.append ("   sequence: ").append (resultSet.getString ("SEQUENCE")).append (lineSeparator);
					sb.append ("   line: ").append (resultSet.getString ("LINE")).append (lineSeparator);
					sb.append ("   position: ").append (resultSet.getString ("POSITION")).append (lineSeparator);
					sb.append ("   text: ").append (resultSet.getString ("TEXT")).append (lineSeparator);
					sb.append ("   attribute: ").append (resultSet.getString ("ATTRIBUTE")).append (lineSeparator);
					sb.append ("   message_number: ").append (resultSet.getString ("MESSAGE_NUMBER")).append (lineSeparator);
					sb.append ("...............................................").append (lineSeparator);
				}
				if (!isErrorFound) {
					sb.append ("ERROR: ..... Could not able to get the error message ... for the procedure or function : '").append (procName).append ("'").append (lineSeparator);
				}
			} 
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		}
		
		try {
			String select_query = "SELECT OWNER,LINE,TEXT FROM all_source  WHERE name = '" + procName.toUpperCase () + "' ORDER BY OWNER, line";
			
			try (Statement stmt = conn.createStatement ()) {
				try (ResultSet resultSet = stmt.executeQuery (select_query)) {
					while (resultSet.next ()) {
						sb.append (resultSet.getString ("OWNER")).append (":");
						sb.append (resultSet.getString ("LINE")).append (":");
						sb.append (resultSet.getString ("TEXT")).append (lineSeparator);
					}
				}
			}
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		}
		
		return sb;
	}
	
	/**
	 * This method will check for the invalid objects in database
	 * and return true if none found otherwise false.
	 * 
	 */
	public static boolean checkForProperDBStatus (final Connection mainConnection) {
		
		// True means no problem was found. It is also returned for unsupported database types and
		// when the check query itself fails, because nothing is counted then.
		boolean isStatusProper = true;
		
		if (ConnectionUtil.databaseType == 1) { // Oracle
			isStatusProper = checkInvalidObjects (mainConnection);
		} else if (ConnectionUtil.databaseType == 5) { // PostgreSQL
			isStatusProper = checkUnknownDatatypes (mainConnection);
		} else {
			logger.log(Level.INFO, "Not defined for databaseType :: " + ConnectionUtil.databaseType);
		}
		
		return isStatusProper;
	}

	private static boolean checkInvalidObjects (final Connection mainConnection) {
		boolean isStatusProper = true;
		
		int count = 0;
		StringBuilder invalidInfo = new StringBuilder (1024);
		try {
			// The left join yields one row per error line, so count counts error rows, and an
			// object with several errors is counted several times. An invalid object with no
			// recorded error still appears once, with a null reason.
			String queryString = "select ub.OBJECT_TYPE,ub.OBJECT_NAME,ue.TEXT" + 
					" from user_objects ub" + 
					" left join user_errors ue" + 
					" on (ub.OBJECT_NAME=ue.NAME)" + 
					" where (OBJECT_TYPE='TRIGGER' or OBJECT_TYPE='FUNCTION' or OBJECT_TYPE='PROCEDURE' ) " + 
					" and status = 'INVALID' order by OBJECT_TYPE,OBJECT_NAME";
			
			try (ResultSet invalidObjectList = DatabaseUtil.getResultSet (mainConnection, queryString)) {
				
				while (invalidObjectList.next ()) {
					count++;
					String object_type = invalidObjectList.getString ("OBJECT_TYPE");
					String object_name = invalidObjectList.getString ("OBJECT_NAME");
					String invalid_reason = invalidObjectList.getString ("TEXT");
					
					invalidInfo.append (" ").append (count).append (" ").append (object_type).append (" -- ");
					invalidInfo.append (object_name).append (" is invalid").append (lineSeparator);
					invalidInfo.append ("Invalid Reason --").append (invalid_reason).append (lineSeparator);
				}
			} 
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		}
		
		if (count > 0) {
			logger.log(Level.SEVERE, "Please do fix the following error:\n" + invalidInfo.toString ());
			// Any row found marks the database status as not proper.
			isStatusProper = false;
		}
		
		return isStatusProper;
	}
	
	/**
	 * Check for any dummy datatypes in database
	 * 
	 * @param mainConnection
	 * @return
	 */
	private static boolean checkUnknownDatatypes (final Connection mainConnection) {
		boolean isStatusProper = true;
		
		int count = 0;
		StringBuilder invalidInfo = new StringBuilder (1024);
		try {
			// One row per table in the current schema, where cnt is the number of its columns
			// whose data type is "unknown".
			String queryString = " select table_schema,table_name,count(*) as cnt from information_schema.columns" + 
					" where table_schema=current_schema and data_type like 'unknown' group by table_schema, table_name ";
			try (ResultSet invalidObjectList = DatabaseUtil.getResultSet (mainConnection, queryString)) {
				
				while (invalidObjectList.next ()) {
					count++;
					String table_schema = invalidObjectList.getString ("table_schema");
					String table_name = invalidObjectList.getString ("table_name");
					String unknown_cnt = invalidObjectList.getString ("cnt");
					
					invalidInfo.append (" ").append (count).append (" ").append (table_schema).append (".").append (table_name);
					invalidInfo.append (" is invalid datatype unknown. (").append (unknown_cnt).append (")").append(lineSeparator);
				}
			} 
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		}
		
		if (count > 0) {
			logger.log(Level.SEVERE, "Please do fix the following error:\n" + invalidInfo.toString ());
			isStatusProper = false;
		}
		
		return isStatusProper;
	}
	
	/**
	 * Display the connection details (current database, schema and user).
	 * @param c
	 */
	public static void printConnectionDetails (final Connection c) {
		if (c == null) {
			logger.log(Level.INFO, "Connection object is null...");
			return;
		}
		
		StringBuilder sb = new StringBuilder ();
		try {
			// Only PostgreSQL is queried. Other types get a placeholder line, and an empty result
			// logs an empty string.
			if (ConnectionUtil.databaseType == 5) { // PostgreSQL
				try (ResultSet result = DatabaseUtil.getResultSet (c, "select current_database() as current_database, current_schema,current_user")) {
					if (result.next ()) {
						sb.append (" current_database="+result.getString("current_database"));
						sb.append ("\n current_schema=" + result.getString("current_schema"));
						sb.append("\ncurrent_user="+result.getString ("current_user"));
					}
				}				
			} else {
				sb.append("Not yet implemeted .... for databaseType: " + ConnectionUtil.databaseType);
			}
		} catch (Exception exce) {
			logger.log(Level.INFO, "Exception", exce);
		}
		
		logger.log(Level.INFO, sb.toString ());
	}
	
}
