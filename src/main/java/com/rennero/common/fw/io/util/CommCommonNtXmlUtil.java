/*
 * Turns the rows of a SQL query into XML written through an XmlWriterUtil. Each row becomes one
 * element named by the caller, with one child element per column holding that column's text. The
 * shorter createXMLFragment overloads fill in defaults and all end in the six-argument form, which
 * runs the query, loops over the rows and hands each row to writeRowColumns. The other public
 * methods write only the current row of a result set the caller already holds, and
 * getMetadataColList builds the upper-cased name list that the list-based form expects.
 */
package com.rennero.common.fw.io.util;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.XmlWriterUtil;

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
public class CommCommonNtXmlUtil
{
	/** Utility class, not instantiated */
	private CommCommonNtXmlUtil()
	{
	}

	private static final Logger logger = Logger.getLogger("CommonNtXmlUtil.class");

	/**
	 * Reads every row: passes numRows -1, which the overloads behind this one hand on.
	 */
	public static void createXMLFragment(XmlWriterUtil xml, String nodeName, String sqlQuery) throws Exception
	{
		createXMLFragment(xml, nodeName, sqlQuery, -1);
	}

	/**
	 * Reads all rows with an optional sno attribute and keeps the empty-result placeholder
	 * element, since skipDummy is false.
	 */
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
		ResultSet rs = null;

		try
		{
			// A negative numRows picks the one-argument DatabaseUtil.getResultSet; zero or more
			// goes to the two-argument form.
			if (numRows < 0)
			{
				rs = DatabaseUtil.getResultSet(sqlQuery);
			}
			else
			{
				rs = DatabaseUtil.getResultSet(sqlQuery, numRows);
			}

			ResultSetMetaData rsMeta = rs.getMetaData();
			int sno = 0;
			int numCols = rsMeta.getColumnCount();

			while (rs.next())
			{
				// Counts rows from 1, so with addSno the first element gets sno="1" and the third
				// sno="3". The count also tells the check below whether any row was read.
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
			// The exception is logged at INFO and rethrown unchanged, so callers still see the
			// failure, and the finally block runs either way.
			logger.log(Level.INFO, "Exception", e);
			throw e;
		}
		finally
		{
			if (rs != null)
			{
				DatabaseUtil.closeResultSet(rs);
			}
		}
	}

	private static void writeRowColumns(XmlWriterUtil xml, ResultSet rs, ResultSetMetaData rsMeta) throws Exception
	{
		String fieldValue;
		int numCols;
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		numCols = rsMeta.getColumnCount();

		for (int colNo = 1; colNo <= numCols; colNo++)
		{
			String colName = rsMeta.getColumnName(colNo);

			fieldValue = rs.getString(colName);
			// SQL NULL and a value whose text is "null", in any case, both come out as an empty
			// element.
			if (fieldValue == null || "null".equalsIgnoreCase(fieldValue))
			{
				fieldValue = "";
			}
			// Timestamp is itself a java.util.Date, so it is tested first; otherwise it would fall
			// into the Date branch and be read through getDate.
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
	 * Writes only the row the cursor is on and does not call next, so the caller must have moved
	 * rs onto a row and must wrap the output in its own element.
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
			// Names are upper-cased, so element names written from this list can differ in case
			// from those writeRowColumns takes straight from the metadata.
			colNameList.add(rsMeta.getColumnName(i).toUpperCase());
		}
		return colNameList;
	}

	/**
	 * Reads columns by position, with list index 0 as column 1, so the list must follow the result
	 * set's column order. For example, ["ID","NAME"] writes columns 1 and 2 under those names.
	 * Every value comes from getString, with no date formatting.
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
