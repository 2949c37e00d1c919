/*
 * Streams a read's answer as JSON text, piece by piece, and each name and value is quoted through
 * the shared Jackson ObjectMapper. The comma flag records whether a record has already been
 * written since the last record or array start. Nothing is buffered beyond the response's own
 * writer, which close only flushes.
 */
package com.rennero.smart.api.serializer;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.metamodel.Segment;

/**
 * Writes JSON to the response. The writer is taken on the first write, so a handler that writes
 * nothing (or sends an error) leaves the response untouched.
 */
public class JSONSerializer implements SerializerInterface {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ServletResponse response;
	private Writer writer;
	/**
	 * Becomes true after each record and is reset by each start call, so the next record is
	 * prefixed with a comma.
	 */
	private boolean comma;

	public JSONSerializer(ServletResponse response) {
		this.response = response;
	}

	private Writer out() throws IOException {
		if (writer == null) {
			writer = response.getWriter();
		}
		return writer;
	}

	@Override
	public void writeRaw(String text) throws IOException {
		out().write(text);
	}

	@Override
	public void writeRecordStart(String name) throws IOException {
		out().write("{" + MAPPER.writeValueAsString(name) + ":");
		comma = false;
	}

	@Override
	public void writeArrayStart() throws IOException {
		out().write("[");
		comma = false;
	}

	/** Opens the record and writes the fields; date-times are given in the time zone. */
	@Override
	public void writeRecord(ResultSet rs, Segment segment, String[] fieldsToShow, String timeZoneId,
			boolean withChildren) throws IOException, SQLException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		// The record object is left open here, and writeRecordEnd closes it.
		StringBuilder record = new StringBuilder(comma ? ",{" : "{");
		comma = true;
		for (int i = 0; i < fieldsToShow.length; i++) {
			Object value = rs.getObject(fieldsToShow[i]);
			// java.sql.Date extends java.util.Date, so it has to be tested first: it is written as
			// its plain yyyy-MM-dd text with no zone shift, while timestamps and other dates use
			// the format in the given zone.
			if (value instanceof java.sql.Date) {
				value = value.toString();
			} else if (value instanceof Date) {
				value = format.format((Date) value);
			}
			record.append(i == 0 ? "" : ",").append(MAPPER.writeValueAsString(fieldsToShow[i])).append(':')
					.append(MAPPER.writeValueAsString(value));
		}
		out().write(record.toString());
	}

	@Override
	public void writeRecordEnd(String name) throws IOException {
		out().write("}");
	}

	@Override
	public void writeArrayEnd() throws IOException {
		out().write("]");
	}

	@Override
	public void writeSummary(int count, int totalRecords, int page, int limit, int totalPages) throws IOException {
		// Each key begins with a comma because the summary follows the array inside the same
		// object, as in {"items":[...],"count":3,...}.
		out().write(",\"count\":" + count + ",\"total_records\":" + totalRecords + ",\"current_page\":" + page
				+ ",\"per_page\":" + limit + ",\"total_pages\":" + totalPages);
	}

	@Override
	public void close() throws IOException {
		// When nothing was written, getWriter was never called and there is nothing to flush.
		if (writer != null) {
			writer.flush();
		}
	}
}
