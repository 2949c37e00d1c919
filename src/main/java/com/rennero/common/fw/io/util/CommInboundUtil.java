/*
 * Imports a file written by the outbound engine back into database tables. doProcessInboundFile
 * finds the file's master and reads the whole file before touching the database. It then walks the
 * master's target segments in OUT_SEGMENT_ID order: fields gives each segment's columns,
 * xmlRecords or csvRecords turns the file into one String array per record in that column order,
 * and insert writes them as one batch. All segments share one transaction on the given connection,
 * committed after the last and rolled back on any failure. The caller's auto-commit setting is
 * restored either way.
 */
package com.rennero.common.fw.io.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

/**
 * The inbound side of the erp_outbound_* configuration. A file belongs to the master whose OUT_TYPE and
 * OUT_FILENAME_PATTERN match it; its records go into the IB_TARGET_TABLE of that master's segments, one column
 * per FIELD (DISP_COLUMN_NAME, else OUT_COLUMN_NAME). An xml record is an element named after its segment
 * (as the outbound engine writes it), its fields attributes (XML_GEN_TYPE 1) or child elements; a csv line
 * holds the fields in COLUMN_NO order, XML-escaped as the engine writes them (after a header line when CSV_GEN_TYPE is 2) and goes to the master's
 * first target segment. A file is imported whole or not at all.
 */
public final class CommInboundUtil {

	private CommInboundUtil() {
	}

	/** Imports a file that the outbound engine wrote into dir. */
	public static void doProcessInboundFile(String filePath, String dir, String type) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			// Runs on its own connection with receive id 0 and no metadata, and closes that
			// connection when the import ends.
			doProcessInboundFile(con, filePath, type, "0", new HashMap<String, Object>());
		}
	}

	/** Imports a received file; the values of params "metaData" (LCODE, OutletId, ...) fill $-names in the target table. */
	@SuppressWarnings("unchecked")
	public static void doProcessInboundFile(Connection con, String fileName, String fileType, String recvId,
			HashMap<String, Object> params) throws Exception {
		// An empty master id is taken as no matching master, so nothing is read or written.
		String masterId = CommOutboundUtil.getMasterId(con, fileName);
		if ("".equals(masterId)) {
			throw new Exception("No inbound configuration for " + new File(fileName).getName());
		}
		// The metaData entry must be a HashMap of strings; when it is absent the target-table name
		// is expanded with an empty map.
		HashMap<String, String> values = params.get("metaData") != null ? (HashMap<String, String>) params.get("metaData")
				: new HashMap<String, String>();
		Element root = null;
		List<String> lines = null;
		if ("xml".equalsIgnoreCase(fileType)) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations disallowed, a file carrying one fails to parse, before any
			// transaction starts.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
		} else {
			lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
		}
		boolean autoCommit = con.getAutoCommit();
		// Auto-commit is off so that the batches of all segments commit or roll back together.
		con.setAutoCommit(false);
		try (PreparedStatement ps = con.prepareStatement("select s.OUT_SEGMENT_ID, s.SEGMENT_NAME, s.IB_TARGET_TABLE, m.CSV_GEN_TYPE"
				+ " from erp_outbound_segment s join erp_outbound_master m on m.OUT_MASTER_ID=s.OUT_MASTER_ID"
				+ " where s.OUT_MASTER_ID=? and s.IB_TARGET_TABLE is not null order by s.OUT_SEGMENT_ID")) {
			ps.setString(1, masterId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					List<String[]> fields = fields(con, masterId, rs.getString(1));
					List<String[]> records = root != null ? xmlRecords(root, rs.getString(2), fields)
							: csvRecords(lines, "2".equals(rs.getString(4)), fields.size());
					insert(con, CommOutboundUtil.getStringUsingMacro(rs.getString(3), values), fields, records);
					// A csv file goes only to the first target segment, the one with the lowest
					// OUT_SEGMENT_ID.
					if (root == null) {
						break;
					}
				}
			}
			con.commit();
		} catch (Exception e) {
			// The rollback also undoes batches already run for earlier segments before the
			// exception goes to the caller.
			con.rollback();
			throw e;
		} finally {
			con.setAutoCommit(autoCommit);
		}
	}

	/** {column, XML_GEN_TYPE} of the segment's FIELDs in COLUMN_NO order. */
	private static List<String[]> fields(Connection con, String masterId, String segmentId) throws Exception {
		List<String[]> fields = new ArrayList<String[]>();
		try (PreparedStatement ps = con.prepareStatement("select DISP_COLUMN_NAME, OUT_COLUMN_NAME, XML_GEN_TYPE from erp_outbound_seg_field"
				+ " where OUT_MASTER_ID=? and OUT_SEGMENT_ID=? and OUT_GEN_TYPE='FIELD' order by COLUMN_NO")) {
			ps.setString(1, masterId);
			ps.setString(2, segmentId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String disp = rs.getString(1);
					// The trimmed DISP_COLUMN_NAME is the column when set, else OUT_COLUMN_NAME as
					// stored.
					fields.add(new String[] { CommonUtil.isNotNull(disp) ? disp.trim() : rs.getString(2), rs.getString(3) });
				}
			}
		}
		return fields;
	}

	private static List<String[]> xmlRecords(Element root, String segmentName, List<String[]> fields) {
		// Only the last path part counts, and A|B means a record is the first direct child B of
		// each element A: Orders/Order|Line gives name Order and inner Line.
		String name = segmentName.substring(segmentName.lastIndexOf('/') + 1);
		String inner = name.contains("|") ? name.substring(name.indexOf('|') + 1) : null;
		name = inner != null ? name.substring(0, name.indexOf('|')) : name;
		List<String[]> records = new ArrayList<String[]>();
		// Elements of that name are found at any depth, in document order.
		NodeList nl = root.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) {
			// When an element has no inner child, e is null, the loop below fills nothing and an
			// all-null record is still added.
			Element e = inner != null ? child((Element) nl.item(i), inner) : (Element) nl.item(i);
			String[] r = new String[fields.size()];
			for (int c = 0; e != null && c < r.length; c++) {
				String col = fields.get(c)[0];
				Element ce = child(e, col);
				// XML_GEN_TYPE 1 reads the attribute, else the text of the first direct child
				// element of that name; either one missing gives null.
				r[c] = "1".equals(fields.get(c)[1]) ? (e.hasAttribute(col) ? e.getAttribute(col) : null)
						: (ce != null ? ce.getTextContent() : null);
			}
			records.add(r);
		}
		return records;
	}

	private static Element child(Element e, String name) {
		// Looks at direct children only, matching the node name exactly, and returns the first
		// match.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static List<String[]> csvRecords(List<String> lines, boolean header, int columns) throws Exception {
		List<String[]> records = new ArrayList<String[]>();
		for (int i = header ? 1 : 0; i < lines.size(); i++) {
			if (lines.get(i).trim().isEmpty()) {
				continue;
			}
			List<String> r = new ArrayList<String>();
			StringBuilder f = new StringBuilder();
			boolean quoted = false;
			String line = lines.get(i);
			// A comma splits fields only outside quotes, a quote toggles quoting and a doubled
			// quote inside quotes is one quote: a,"b,""c""",d gives a, b,"c" and d.
			for (int k = 0; k < line.length(); k++) {
				char c = line.charAt(k);
				if (quoted && c == '"' && k + 1 < line.length() && line.charAt(k + 1) == '"') {
					f.append(c);
					k++;
				} else if (c == '"') {
					quoted = !quoted;
				} else if (c == ',' && !quoted) {
					r.add(f.toString());
					f.setLength(0);
				} else {
					f.append(c);
				}
			}
			r.add(f.toString());
			for (int k = 0; k < r.size(); k++) {
				// Entities are decoded after splitting, so an escaped &lt; in a field becomes <.
				r.set(k, StringEscapeUtils.unescapeXml(r.get(k)));
			}
			if (r.size() != columns) {
				// The line number is 1-based and counts the header; the exception makes the caller
				// roll back the whole file.
				throw new Exception("Line " + (i + 1) + " has " + r.size() + " values, " + columns + " expected");
			}
			records.add(r.toArray(new String[columns]));
		}
		return records;
	}

	private static void insert(Connection con, String table, List<String[]> fields, List<String[]> records) throws Exception {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String[] f : fields) {
			cols.append(cols.length() > 0 ? "," : "").append(f[0]);
			marks.append(marks.length() > 0 ? ",?" : "?");
		}
		try (PreparedStatement ps = con.prepareStatement("insert into " + table + " (" + cols + ") values (" + marks + ")")) {
			for (String[] r : records) {
				for (int c = 0; c < r.length; c++) {
					// Every value is bound as a string in field order, and an empty value is
					// stored as NULL.
					ps.setString(c + 1, r[c] == null || r[c].isEmpty() ? null : r[c]);
				}
				ps.addBatch();
			}
			// All records of a segment go to the database in one batch.
			ps.executeBatch();
		}
	}
}
