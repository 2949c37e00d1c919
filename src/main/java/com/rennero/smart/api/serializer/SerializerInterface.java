/*
 * Defines the write steps that a read handler drives in a fixed order. Because a row comes in as a
 * ResultSet, an implementation can emit each row as it is read.
 */
package com.rennero.smart.api.serializer;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.rennero.smart.api.metamodel.Segment;

/**
 * Writes a read's answer: writeRecordStart(name), [writeArrayStart(), writeRecord ... writeRecordEnd
 * per row, writeArrayEnd(), writeSummary(...)], writeRecordEnd(name); or raw text.
 */
public interface SerializerInterface {

	void writeRaw(String text) throws IOException;

	void writeRecordStart(String name) throws IOException;

	void writeArrayStart() throws IOException;

	/**
	 * Reads only the current row of rs; the caller moves the cursor.
	 */
	void writeRecord(ResultSet rs, Segment segment, String[] fieldsToShow, String timeZoneId, boolean withChildren)
			throws IOException, SQLException;

	void writeRecordEnd(String name) throws IOException;

	void writeArrayEnd() throws IOException;

	void writeSummary(int count, int totalRecords, int page, int limit, int totalPages) throws IOException;

	void close() throws IOException;
}
