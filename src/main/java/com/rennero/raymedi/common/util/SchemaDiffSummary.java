/*
 * Records a snapshot of a schema described in an XML file into two database tables, then compares
 * the newest snapshot for a product and machine name with the one before it and writes the
 * differences to a text report. parseXmlSchema takes the next version number, inserts one header
 * row into table_schema_mast and one table_schema row per field element nested two levels below
 * each table element. summaryChanges finds the latest and previous version numbers for the same
 * product and machine, then queries added tables, added columns, changed columns, deleted tables
 * and deleted columns in that order, appending each to a file named after the latest version. main
 * runs parsing before the summary, so the report compares the snapshot just stored with its
 * predecessor.
 */
package com.rennero.raymedi.common.util;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SchemaDiffSummary {
	private static final Logger logger = Logger
			.getLogger("SchemaDiffSummary.class");
	/**
	 * Static, so it holds whatever report file the most recent summaryChanges call opened; calls
	 * share this one field.
	 */
	private static FileWriter writer = null;

	private SchemaDiffSummary() {

	}

	/**
	 * Walks table, then group, then field elements: each table element's child elements are
	 * groups, each group's child elements are fields, and each field's child elements supply its
	 * properties as name to text pairs.
	 */
	public static void parseXmlSchema(String file, String prodName,
			String pcName) {
		try {
			FileInputStream fis = new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(fis);
			Connection connection = ConnectionUtil.getConnection();
			try {
				// Taken before any insert so the header row and every column row share the same
				// sno.
				int versionNo = nextVersionNumber(connection);

				NodeList Nlist_table = document.getElementsByTagName("table");
				if (Nlist_table == null) {
					throw new Exception("Table node not found...");
				}
				// The header row ties the version number to the product and machine name, with the
				// database's current time as the update date.
				PreparedStatement pstmt = connection
						.prepareStatement("insert into table_schema_mast(sno,pcname,prodname,updateddate) values(?,?,?,now())");
				try {
					pstmt.setInt(1, versionNo);
					pstmt.setString(2, pcName);
					pstmt.setString(3, prodName);
					pstmt.executeUpdate();
					PreparedStatement pstmt_col = connection
							.prepareStatement("insert into table_schema (sno,tablename,columnname,datatype,defaultvalue,primarykey) values "
									+ "(?,?,?,?,?,?)");

					try {
						// Example: <table name="orders"><columns><column
						// name="id"><data-type>int</data-type><primary-key>Y</primary-key></column></columns></table>
						// stores the row (versionNo, orders, id, int, null, Y).
						for (int i = 0; i < Nlist_table.getLength(); i++) {

							Element element_table = (Element) Nlist_table
									.item(i);
							String tablename = element_table
									.getAttribute("name");
							NodeList Nlist_singleTab = element_table
									.getChildNodes();

							for (int j = 0; j < Nlist_singleTab.getLength(); j++) {
								Node table_node = Nlist_singleTab.item(j);
								String nodename = table_node.getNodeName();
								// Whitespace between elements appears as #text nodes; matching on
								// the node name skips them at each level.
								if (!nodename.equalsIgnoreCase("#text")) {
									NodeList nodeList_Fields = table_node
											.getChildNodes();

									for (int k = 0; k < nodeList_Fields
											.getLength(); k++) {
										Node fieldsNode = nodeList_Fields
												.item(k);
										String feildsName = fieldsNode
												.getNodeName();
										if (!feildsName
												.equalsIgnoreCase("#text")) {
											// read the field's properties
											HashMap<String, String> properties = readNodeProperties(fieldsNode);

											NodeList column_List = fieldsNode
													.getChildNodes();
											// Keyed by child element name, so a repeated child
											// name keeps only the last text seen.
											Hashtable<String, String> dependendproperties = new Hashtable<String, String>();
											for (int l = 0; l < column_List
													.getLength(); l++) {
												Node columndet = column_List
														.item(l);
												String columName = columndet
														.getNodeName();
												if (!columName
														.equalsIgnoreCase("#text")) {
													dependendproperties.put(
															columName,
															columndet
																	.getTextContent());
												}
											}

											// The column name comes from the field's name
											// attribute or a CDATA name child, while data type,
											// default and primary key come only from child element
											// text.
											String columnname = properties
													.get("name");
											String datatype = dependendproperties
													.get("data-type");
											String defaultval = dependendproperties
													.get("default");
											String primarykey = dependendproperties
													.get("primary-key");
											// Empty text is stored as SQL NULL so that a missing
											// element and an empty element are recorded the same
											// way; the data type is not normalised like this.
											if (defaultval == null
													|| "".equalsIgnoreCase(defaultval))
												defaultval = null;
											if (primarykey == null
													|| "".equalsIgnoreCase(primarykey))
												primarykey = null;
											pstmt_col.setInt(1, versionNo);
											pstmt_col.setString(2, tablename);
											pstmt_col.setString(3, columnname);
											pstmt_col.setString(4, datatype);
											pstmt_col.setString(5, defaultval);
											pstmt_col.setString(6, primarykey);
											pstmt_col.executeUpdate();
										}

									}

								}

							}

						}
					} finally {
						if (pstmt_col != null) {
							pstmt_col.close();
						}
					}
				} finally {
					if (pstmt != null) {
						pstmt.close();
					}
				}
			} finally {
				if (connection != null) {
					connection.close();
				}
			}

		} catch (Exception e) {
			// Any failure (missing file, parse error, SQL error) is logged and swallowed, so main
			// still goes on to run the summary.
			logger.log(Level.INFO, "Exception", e);
		}
	}

	/**
	 * Builds a map from the node's attributes first, then from children whose content is CDATA; a
	 * non-element node has no attributes and yields an empty map.
	 */
	private static HashMap<String, String> readNodeProperties(Node node)
			throws Exception {
		NamedNodeMap attributes = node.getAttributes();
		HashMap<String, String> properties = new HashMap<String, String>();
		if (attributes == null) {
			return properties;
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			properties.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		NodeList childNodes = node.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node txtNode = childNodes.item(i);
			NodeList txtChildNodes = txtNode.getChildNodes();
			for (int j = 0; j < txtChildNodes.getLength(); j++) {
				Node txtchild = txtChildNodes.item(j);
				// Only CDATA-wrapped child text becomes a property; plain text children are ignored here.
				if (txtchild.getNodeType() == Node.CDATA_SECTION_NODE) {
					String key = txtNode.getNodeName();
					String value = txtchild.getNodeValue().trim();
					// A key already present throws, so <column
					// name="id"><name><![CDATA[x]]></name></column> fails, as do two CDATA
					// sections inside one child.
					if (properties.get(key) != null) {
						throw new Exception("Duplicate prop_name='"
								+ key
								+ "' exists in the node "
								+ node.getNodeName()
								+ " Attributes = "
								+ properties);
					}
					properties.put(key, value);
				}
			}
		}
		return properties;
	}

	/**
	 * Report order is fixed: header, added tables, added columns, changed columns, deleted tables,
	 * deleted columns.
	 */
	public static void summaryChanges(String pcName, String prodName,
			String path) {
		Connection connection = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			connection = ConnectionUtil.getConnection();
			int latestVersion = 0;
			// max over no rows returns NULL, which getInt reads as 0, so an unknown product and
			// machine pair gives version 0.
			String ver_sql = "select max(sno) sno from table_schema_mast where prodname=? and pcname=?";
			ResultSet rs_v = null;
			PreparedStatement stm_v = null;
			try {
				stm_v = connection.prepareStatement(ver_sql);
				stm_v.setString(1, prodName);
				stm_v.setString(2, pcName);
				rs_v = stm_v.executeQuery();
				if (rs_v.next()) {
					latestVersion = rs_v.getInt("sno");
				}
			} finally {
				rs_v.close();
				stm_v.close();
			}

			// Example: path "../out" and version 7 give "../out/changes_tableschema_7.txt";
			// FileWriter replaces any existing file of that name.
			String filename = path + "/changes_tableschema_" + latestVersion
					+ ".txt";
			logger.log(Level.INFO, "File Name : " + filename);
			writer = new FileWriter(filename);
			writer.write("Table Changes\n");
			writer.write("-------------\n");
			String lastupdateddate = "";
			// sno is allocated across all products, so the number alone selects the one header row
			// of that version.
			String latest_date_sql = "select updateddate from table_schema_mast where sno="
					+ latestVersion + "";
			ResultSet rs_ld = null;
			Statement stm_ld = null;
			try {
				stm_ld = connection.createStatement();
				rs_ld = stm_ld.executeQuery(latest_date_sql);
				if (rs_ld.next()) {
					lastupdateddate = rs_ld.getString("updateddate");
				}
			} finally {
				stm_ld.close();
				rs_ld.close();
			}
			writer.write(" Product Name        : " + prodName + "\n");
			writer.write(" PC Name             : " + pcName + "\n");
			writer.write(" Latest Updated Date : " + lastupdateddate + "\n");
			writer.write(" Latest Version No   : " + latestVersion + "\n");

			int prevversionNo = 0;
			// The previous version is the highest sno below the latest one for the same product
			// and machine; with only one snapshot it comes out as 0.
			String sql_v = "select max(sno) sno from table_schema_mast where prodname=?"
					+ " and pcname=?"
					+ " and sno<" + latestVersion + "";
			ResultSet rs_pv = null;
			PreparedStatement stm_pv = null;
			try {
				stm_pv = connection.prepareStatement(sql_v);
				stm_pv.setString(1, prodName);
				stm_pv.setString(2, pcName);
				rs_pv = stm_pv.executeQuery();
				if (rs_pv.next()) {
					prevversionNo = rs_pv.getInt("sno");
				}
			} finally {
				rs_pv.close();
				stm_pv.close();
			}
			String prevupdateddate = "";
			// With no matching header row the date stays empty in the report.
			String prev_date_sql = "select updateddate from table_schema_mast where sno="
					+ prevversionNo + "";
			ResultSet rs_l = null;
			Statement stm_l = null;
			try {
				stm_l = connection.createStatement();
				rs_l = stm_l.executeQuery(prev_date_sql);
				if (rs_l.next()) {
					prevupdateddate = rs_l.getString("updateddate");
				}
			} finally {
				stm_l.close();
				rs_l.close();
			}

			writer.write(" \n Previous Updated Date  : " + prevupdateddate);
			writer.write(" \n Previous Version No    : " + prevversionNo + "\n");
			// TABLE ADDED

			Statement stm_table_a = connection.createStatement();
			// Tables present in the latest version and absent from the previous one; when the
			// previous version is 0 no rows exist for it, so every latest table is reported as
			// added.
			ResultSet rs_table_a = stm_table_a
					.executeQuery("select distinct tablename,sno from table_schema where sno="
							+ latestVersion
							+ " and tablename not in (select distinct tablename from table_schema  where sno="
							+ prevversionNo + ")");
			List<String> addedTables = new ArrayList<String>();

			while (rs_table_a.next()) {
				// The added table's columns as stored in the latest version.
				PreparedStatement stt_t = connection
						.prepareStatement("select columnname,datatype,defaultvalue,primarykey from table_schema where tablename=? and sno=?");
				String tablename = rs_table_a.getString("tablename");
				// Collected so the added-columns query can leave these tables out, as their
				// columns are already listed here.
				addedTables.add(String.valueOf(tablename));

				if (tablename != null) {
					writer.write("\nTable Added");
					writer.write("\n------------\n");
					writer.write("\nTable Name : " + tablename + "\n");
					stt_t.setString(1, tablename);
					stt_t.setInt(2, latestVersion);
					ResultSet rs_table_cols = stt_t.executeQuery();
					while (rs_table_cols.next()) {
						writer.write("\tColumn Name : " + rs_table_cols.getString(1));
						writer.write("\tData Type : " + rs_table_cols.getString(2));
						writer.write("\tDefault Value : " + rs_table_cols.getString(3));
						writer.write("\tPrimary Key : " + rs_table_cols.getString(4));
						writer.write("\n");
					}
					rs_table_cols.close();
					stt_t.close();
				}
			}
			stm_table_a.close();

			// For Column Added
			String addedPlaceholders = placeholders(addedTables.size());
			// Finds latest-version columns missing from the same table in the previous version;
			// the self-join on table name repeats rows, which distinct collapses. Tables just
			// reported as added are excluded through the placeholder list.
			String sql_columnadded = "select distinct a.tablename,a.columnname,a.sno from table_schema a  "
					+ "inner join table_schema b on  a.tablename=b.tablename  where a.columnname not in (select columnname "
					+ "from table_schema where sno="
					+ prevversionNo
					+ " and tablename=a.tablename) and  a.sno="
					+ latestVersion
					+ " "
					+ "and a.tablename not in ("
					+ addedPlaceholders + " )";
			PreparedStatement stm_cola = null;
			ResultSet rs_cola = null;
			try {
				stm_cola = connection.prepareStatement(sql_columnadded);
				// Parameters are 1-based and bound in list order, matching the placeholders built
				// from the same list size.
				for (int p = 0; p < addedTables.size(); p++) {
					stm_cola.setString(p + 1, addedTables.get(p));
				}
				rs_cola = stm_cola.executeQuery();

				while (rs_cola.next()) {

					String tablename_c = rs_cola.getString("tablename");
					if (tablename_c != null) {
						writer.write("\nColumn Added  : \n");
						writer.write("--------------- \n");
						// Re-reads the column's details at the row's own sno, which the query
						// restricts to the latest version.
						PreparedStatement stt_col = connection
								.prepareStatement("select columnname,datatype,defaultvalue,primarykey from table_schema "
										+ "where tablename=? and columnname=? and sno=?");
						stt_col.setString(1, tablename_c);
						stt_col.setString(2, rs_cola.getString("columnname"));
						stt_col.setInt(3, rs_cola.getInt("sno"));
						ResultSet rs_col = stt_col.executeQuery();

						writer.write("  Table Name : " + tablename_c);

						while (rs_col.next()) {

							writer.write("\tColumn Name : " + rs_col.getString(1));
							writer.write("\tData Type   : " + rs_col.getString(2));
							writer.write("\tDefault Value : " + rs_col.getString(3));
							writer.write("\tPrimary Key : " + rs_col.getString(4) + "\n");
						}
						rs_col.close();
						stt_col.close();
					}
				}
			} finally {
				rs_cola.close();
				stm_cola.close();
			}


			// Column Changes
			Statement stm_c = connection.createStatement();
			// Pairs the same table and column across the two versions where a stored property
			// differs; coalesce makes two NULL defaults or primary keys compare equal, while a
			// NULL data type on either side makes that comparison unknown, so that difference
			// alone is not reported.
			ResultSet rs_cc = stm_c
					.executeQuery("select distinct a.tablename,a.columnname,a.datatype,a.defaultvalue,a.primarykey from table_schema a "
							+ " inner join table_schema b on  a.tablename=b.tablename"
							+ " and a.columnname=b.columnname  and (a.datatype<>b.datatype or coalesce(a.defaultvalue,'')<>coalesce(b.defaultvalue,'') or coalesce(a.primarykey,'')<>coalesce(b.primarykey,''))"
							+ "  where b.sno=" + prevversionNo + " and  a.sno=" + latestVersion + "");

			while (rs_cc.next()) {
				writer.write("\nChanges in Column Values :\n");
				writer.write("-----------------------------\n");
				writer.write("\tTable Name  : " + rs_cc.getString(1));
				writer.write("\tColumn Name : " + rs_cc.getString(2));
				writer.write("\tData Type   : " + rs_cc.getString(3));
				writer.write("\tDefault Value : " + rs_cc.getString(4));
				writer.write("\tPrimary Key : " + rs_cc.getString(5) + "\n");
				String sql = "select tablename,columnname,datatype,defaultvalue,primarykey from table_schema where "
						+ " tablename=? and columnname=? and sno=?";
				// Prints the previous version's values under the new ones so both can be read side
				// by side.
				PreparedStatement st = connection.prepareStatement(sql);
				st.setString(1, rs_cc.getString(1));
				st.setString(2, rs_cc.getString(2));
				st.setInt(3, prevversionNo);
				ResultSet rs_prev = st.executeQuery();
				writer.write("\nPrevious Version Column values : ");
				writer.write("\n--------------------------------\n");
				while (rs_prev.next()) {
					writer.write("\tTable Name  : " + rs_prev.getString(1));
					writer.write("\tColumn Name : " + rs_prev.getString(2));
					writer.write("\tData Type   : " + rs_prev.getString(3));
					writer.write("\tDefault Value : " + rs_prev.getString(4));
					writer.write("\tPrimary Key : " + rs_prev.getString(5) + "\n");
				}
				rs_prev.close();
				st.close();
			}
			rs_cc.close();
			stm_c.close();

		/*
		* DELETED TABLES AND COLUMNS
		*/
			// Table Deleted
			String sql_table_d = "";
			List<String> deletedTables = new ArrayList<String>();
			// Mirror of the added-tables query: tables in the previous version with no rows in the
			// latest.
			sql_table_d = "select distinct tablename,sno from table_schema where sno="
					+ prevversionNo
					+ " and tablename not in (select distinct tablename from table_schema  where sno="
					+ latestVersion + ")";
			Statement stm_td = null;
			ResultSet rs_td = null;
			try {
				stm_td = connection.createStatement();
				rs_td = stm_td.executeQuery(sql_table_d);

				while (rs_td.next()) {
					String tablename_td = rs_td.getString("tablename");
					if (tablename_td != null) {
						writer.write("\nTable Deleted");
						writer.write("\n------------");
						writer.write("\n\tTable Name : " + tablename_td + "\n");
						// Kept so the deleted-columns query skips columns of tables that vanished
						// entirely.
						deletedTables.add(tablename_td);

					}
				}
			} finally {
				stm_td.close();
				rs_td.close();
			}

			// deleted Column
			String deletedPlaceholders = placeholders(deletedTables.size());

			// Mirror of the added-columns query with the versions swapped: previous-version
			// columns missing from the same table in the latest version.
			String sql_columndeleted = "select distinct "
					+ "a.tablename,a.columnname,a.sno from table_schema a   "
					+ "inner join table_schema b on  a.tablename=b.tablename  "
					+ "where a.columnname not in (select columnname "
					+ "from table_schema where sno="
					+ latestVersion
					+ " and tablename=a.tablename) "
					+ "and  a.sno="
					+ prevversionNo
					+ " and a.tablename not in ( "
					+ deletedPlaceholders + " )";
			PreparedStatement stm_cd = connection
					.prepareStatement(sql_columndeleted);
			// Held in the outer variables so the final block closes this statement and result set.
			stmt = stm_cd;
			for (int p = 0; p < deletedTables.size(); p++) {
				stm_cd.setString(p + 1, deletedTables.get(p));
			}
			rs = stm_cd.executeQuery();
			while (rs.next()) {
				String tablename_d = rs.getString("tablename");
				if (tablename_d != null) {
					writer.write("\nColumn Deleted : \n");
					writer.write("----------------\n");
					writer.write("\tTable Name : " + rs.getString(1));
					writer.write("\tColumnName : " + rs.getString(2));
				}
			}
			// Closing flushes the buffered report text to the file.
			writer.close();
		} catch (Exception e) {
			// Errors are logged and swallowed; the final block still closes the statement, result
			// set and connection.
			logger.log(Level.INFO, "Exception", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception", e);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception", e);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception", e);
				}
			}
		}
	}

	/**
	 * Arguments are product name, machine name and output directory; the machine name is passed as
	 * the pcName stored in the header row.
	 */
	public static void main(String[] args) {
		// Set before any connection is requested by the two steps below.
		SetupConfig.connection_standalone = true;
		if (args.length < 3) {
			logger.log(Level.INFO, "Give Th following Arguments  : ");
			logger.log(Level.INFO, "        Product Name ( RPOS6,RPOS7,DE ).");
			logger.log(Level.INFO, "        IPAddress or Machine Name ( warehousing ).");
			logger.log(Level.INFO, "        File Location to Store the Schema Changes. ");
			logger.log(Level.INFO, "***** Example : RPOS7 warehousing ../sqlscript/");
			return;
		}
		try {
			String prodName = args[0];
			String machineName = args[1];
			String path = args[2];
			// The schema file location is fixed relative to the working directory, e.g. product
			// RPOS7 reads "../sqlscript/RPOS7_tableschema.xml".
			String file = "../sqlscript/" + prodName + "_tableschema.xml";
			logger.log(Level.INFO, "FilePath : " + file);
			parseXmlSchema(file, prodName, machineName);
			summaryChanges(machineName, prodName, path);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
		}

	}

	/**
	 * Builds a comma-separated list of ? markers, e.g. 3 gives "?,?,?"; with 0 it returns '' so
	 * "not in ('')" stays valid SQL and excludes nothing.
	 */
	private static String placeholders(int count) {
		if (count == 0) {
			return "''";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Returns the highest sno in table_schema_mast plus one, or 1 when the table is empty; the
	 * count is shared by every product and machine.
	 */
	private static int nextVersionNumber(Connection connection)
			throws SQLException {
		int versionNo = 0;
		Statement statement = connection.createStatement();
		try {
			ResultSet resultSet = statement
					.executeQuery("select max(sno) sno from table_schema_mast");
			try {
				if (resultSet.next()) {
					// A NULL max means no header rows exist yet, which getInt alone would also
					// read as 0.
					if (resultSet.getString("sno") != null) {
						versionNo = resultSet.getInt("sno");
						versionNo = versionNo + 1;
					} else {
						versionNo = versionNo + 1;
					}
				}
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return versionNo;
	}

}
