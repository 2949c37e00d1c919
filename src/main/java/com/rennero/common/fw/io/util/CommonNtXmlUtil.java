/*
 * Writes the rows of a SQL query as XML through an XmlWriterUtil, with one caller-named element
 * per row and a child element per column. The query is first passed through
 * DatabaseUtil.evaluateQuery and then run on a connection this class opens and closes itself,
 * chosen by an optional tranYear. The overloads from three to six arguments fill in defaults and
 * end in the seven-argument form. The remaining methods write a single row from a result set the
 * caller has positioned; writeRowColumns formats timestamps and dates as "yyyy-MM-dd HH:mm:ss".
 */
package com.rennero.common.fw.io.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.XmlWriterUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to create the XMLFragment from the given ResultSet.
 *
 */
public class CommonNtXmlUtil
{
	private static final Logger logger = Logger.getLogger("CommonNtXmlUtil.class");

	/** Utility class, not instantiated */
	private CommonNtXmlUtil()
	{
	}

	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery) throws Exception
	{
		createXMLFragment(xml, nodeName, sqlQuery, -1);
	}

	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery, boolean addSno) throws Exception
	{
		createXMLFragment(xml, nodeName, sqlQuery, -1, addSno, false);
	}

	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery, int numRows) throws Exception
	{
		createXMLFragment(xml, nodeName, sqlQuery, numRows, false);
	}

	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery, int numRows, boolean addSno)
			throws Exception
	{
		createXMLFragment(xml, nodeName, sqlQuery, numRows, addSno, false);
	}

	// final option create xml for emty record
	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery, int numRows,
			boolean addSno, boolean skipDummy) throws Exception
	{
		// An empty tranYear sends the query to the default connection from
		// ConnectionUtil.getConnection.
		createXMLFragment(xml, nodeName, sqlQuery, numRows, addSno, skipDummy, "");
	}

	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery, int numRows,
										 boolean addSno, boolean skipDummy, String tranYear) throws Exception
	{
		ResultSet rs = null;
		// This method owns the connection: it is opened inside the try and closed in finally,
		// after the result set.
		Connection con = null;

		try
		{
			
			// Null and "" both fall through to the default connection; any other value asks
			// ConnectionUtil for the connection of that tranYear.
			if(tranYear!=null && !"".equals(tranYear))
			{
				con = ConnectionUtil.getTranYearConnection(tranYear);
			}
			else
			{
				con = ConnectionUtil.getConnection();
			}
			// Runs before either getResultSet branch, so both receive the evaluated query text on
			// the chosen connection.
			sqlQuery = DatabaseUtil.evaluateQuery(sqlQuery);

			// A negative numRows uses the two-argument getResultSet; zero or more is passed on to
			// the three-argument form.
			if (numRows < 0)
			{
				rs = DatabaseUtil.getResultSet(con,sqlQuery);
			}
			else
			{
				rs = DatabaseUtil.getResultSet(con,sqlQuery, numRows);
			}

			ResultSetMetaData rsMeta = rs.getMetaData();
			int sno = 0;
			int numCols = rsMeta.getColumnCount();

			while (rs.next())
			{
				// Numbers rows from 1, giving sno="1", sno="2" and so on; a count still at 0 after
				// the loop means the query returned no rows.
				sno = sno + 1;
				xml.writeEntity(nodeName);
				if (addSno)
				{
					xml.writeAttribute("sno", sno + "");
				}
				writeRowColumns(xml, rs, rsMeta);
				xml.endEntity();
			}

			// With no rows and skipDummy false, one nodeName element is still written with an empty
			// child per column, so the column layout is kept. With skipDummy true an empty result
			// writes nothing.
			if (sno == 0 && !skipDummy)
			{
				String fieldValue = "";

				xml.writeEntity(nodeName);

				for (int colNo = 1; colNo <= numCols; colNo++)
				{
					xml.writeEntity(rsMeta.getColumnName(colNo));
					xml.writeText(fieldValue);
					xml.endEntity();
				}
				xml.endEntity();
			}
		}
		catch (Exception e)
		{
			// The exception is logged at INFO and rethrown as is; the finally block still closes
			// what was opened.
			logger.log(Level.INFO, "Exception", e);
			throw e;
		}
		finally
		{
			// The result set is closed before the connection it was read through.
			if (rs != null)
			{
				rs.close();
			}

			if (con != null)
			{
				con.close();
			}
		}
	}

	private static void writeRowColumns(XmlWriterUtil xml, ResultSet rs, ResultSetMetaData rsMeta) throws Exception
	{
		String fieldValue;
		int numCols;
		// A new formatter is made per call, so no SimpleDateFormat instance is shared across
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		numCols = rsMeta.getColumnCount();

		for (int colNo = 1; colNo <= numCols; colNo++)
		{
			String colName = rsMeta.getColumnName(colNo);

			fieldValue = rs.getString(colName);
			// SQL NULL and the literal text "null", in any case, are both written as empty text.
			if (fieldValue == null || "null".equalsIgnoreCase(fieldValue))
			{
				fieldValue = "";
			}
			// Timestamp extends java.util.Date, so it must be tested before the Date branch to
			// keep its time read through getTimestamp.
			if (rs.getObject(colName) instanceof Timestamp)
			{
				Timestamp ts = rs.getTimestamp(colName);

				fieldValue = sdf.format(new Date(ts.getTime()));
			}
			else if (rs.getObject(colName) instanceof Date)
			{
				fieldValue = sdf.format(rs.getDate(colName));
			}
			xml.writeEntity(colName);
			xml.writeText(fieldValue);
			xml.endEntity();
		}
	}

	/**
	 * Writes only the current row and never calls next, so the caller positions rs and supplies
	 * the enclosing element.
	 */
	public static void createXMLFragment(XmlWriterUtil xml, ResultSet rs) throws Exception
	{
		writeRowColumns(xml, rs, rs.getMetaData());
	}

	public static ArrayList<String> getMetadataColList(ResultSetMetaData rsMeta) throws Exception
	{
		int j = rsMeta.getColumnCount();
		ArrayList<String> colNameList = new ArrayList<String>(j);
		for (int i = 1; i <= j; i++)
		{
			// Upper-cased names, in column order, sized to the column count.
			colNameList.add(rsMeta.getColumnName(i).toUpperCase());
		}
		return colNameList;
	}

	/**
	 * Column i+1 is written under list entry i, so the list must match the result set's column
	 * order; values are taken from getString without date formatting.
	 */
	public static void createXMLFragment(XmlWriterUtil xml, List<String> colNameList, ResultSet rs) throws Exception
	{
		String fieldValue;
		int numCols;
		numCols = colNameList.size();

		for (int colNo = 0; colNo < numCols; colNo++)
		{
			fieldValue = rs.getString(colNo + 1);
			if (fieldValue == null || "null".equalsIgnoreCase(fieldValue))
			{
				fieldValue = "";
			}
			xml.writeEntity(colNameList.get(colNo));
			xml.writeText(fieldValue);
			xml.endEntity();
		}
	}
}
