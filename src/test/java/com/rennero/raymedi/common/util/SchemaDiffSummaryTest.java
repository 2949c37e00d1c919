/*
 * Checks SchemaDiffSummary, which stores table-schema snapshots per machine name and reports the
 * changes between the two newest. Each test first stores snapshots through parseXmlSchema under a
 * fresh machine name. It then runs the tool with the product code RPOS7, that name and a base
 * folder. The tool prints the name of a changes_tableschema_<digits>.txt report written in that
 * folder, and the test reads that report's text. Reports mark added tables, added and deleted
 * columns and changed column values.
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.testsupport.Tool;
import com.rennero.testsupport.WebApp;

class SchemaDiffSummaryTest {

	/**
	 * An item table whose id column takes its data type from the first %s and is always flagged as
	 * primary key, followed by any extra field elements given as the second %s.
	 */
	private static final String ITEM = "<table name='item'><fields><field name='id'><data-type>%s</data-type><primary-key>Y</primary-key></field>%s</fields></table>";

	@Test
	void summarisesTheTableAndColumnChangesBetweenTheTwoNewestSnapshots(@TempDir Path dir) throws Exception {
		// Older snapshot: id is int. Newer: id is bigint, item_label is added, and a whole stock
		// table is new; that gives one added table, one added column and one type change.
		String pc = snapshots(dir, String.format(ITEM, "int", ""),
				String.format(ITEM, "bigint", "<field name='item_label'><data-type>varchar(50)</data-type></field>")
						+ "<table name='stock'><fields><field name='qty'><data-type>int</data-type></field></fields></table>");
		String summary = summary(dir, pc);
		assertTrue(summary.contains("Table Added") && summary.contains("Table Name : stock"), summary);
		assertTrue(summary.contains("Table Name : item\tColumn Name : item_label"), summary);
		// A changed column is listed with its new type bigint and also with its old type int.
		assertTrue(summary.contains("Column Name : id\tData Type   : bigint") && summary.contains("Data Type   : int"), summary);
	}

	@Test
	void storesTheProductsSchemaFileAsTheNewestSnapshot(@TempDir Path dir) throws Exception {
		// Only one snapshot is stored directly; the schema file written below at
		// sqlscript/RPOS7_tableschema.xml is taken as the newest one when the tool runs.
		String pc = snapshots(dir, String.format(ITEM, "int", ""));
		Files.createDirectories(dir.resolve("sqlscript"));
		Files.write(dir.resolve("sqlscript/RPOS7_tableschema.xml"), ("<schema>" + String.format(ITEM, "int", "")
				+ "<table name='stock'><fields><field name='qty'><data-type>int</data-type></field></fields></table></schema>").getBytes());
		String summary = summary(dir, pc);
		// The stored snapshot and the file share the unchanged item table, so only stock appears.
		assertTrue(summary.contains("Table Name : stock") && !summary.contains("Table Name : item"), summary);
	}

	@Test
	void listsAnAddedTableWithItsOwnColumnsOnly(@TempDir Path dir) throws Exception {
		// This call stores a stock table with a shelf column under a different machine name, whose
		// result is discarded; it must not leak into the report for pc.
		snapshots(dir, "<table name='stock'><fields><field name='shelf'><data-type>int</data-type></field></fields></table>");
		String pc = snapshots(dir, String.format(ITEM, "int", ""),
				"<table name='stock'><fields><field name='qty'><data-type>int</data-type></field></fields></table>");
		String summary = summary(dir, pc);
		// The added stock table is listed with its own qty column only, not the shelf column from
		// the other machine's snapshot.
		assertTrue(summary.contains("Column Name : qty") && !summary.contains("shelf"), summary);
	}

	@Test
	void reportsAColumnAddedOrDeletedWhoseNameAnotherTableHas(@TempDir Path dir) throws Exception {
		// Item loses code and gains qty while stock gains code, so each changed column name also
		// exists in the other table; the report must match by table and column together.
		String pc = snapshots(dir, String.format(ITEM, "int", "<field name='code'><data-type>int</data-type></field>")
				+ "<table name='stock'><fields><field name='qty'><data-type>int</data-type></field></fields></table>",
				String.format(ITEM, "int", "<field name='qty'><data-type>int</data-type></field>")
				+ "<table name='stock'><fields><field name='qty'><data-type>int</data-type></field><field name='code'><data-type>int</data-type></field></fields></table>");
		String summary = summary(dir, pc);
		assertTrue(summary.contains("Table Name : item\tColumn Name : qty"), summary);
		// Deleted columns carry the label "ColumnName" without a space, which sets them apart from
		// the added qty line above.
		assertTrue(summary.contains("Table Name : item\tColumnName : code"), summary);
	}

	@Test
	void reportsAPrimaryKeyFlagOrDefaultGainedOrLost(@TempDir Path dir) throws Exception {
		// The newer item table drops the primary-key flag on id and gains a default of 0, while
		// the type stays int.
		String pc = snapshots(dir, String.format(ITEM, "int", ""),
				"<table name='item'><fields><field name='id'><data-type>int</data-type><default>0</default></field></fields></table>");
		String summary = summary(dir, pc);
		// A change other than the type still lands under Changes in Column Values, printed with
		// the new default.
		assertTrue(summary.contains("Changes in Column Values") && summary.contains("Column Name : id\tData Type   : int\tDefault Value : 0"), summary);
	}

	/** Stores one snapshot of each schema, oldest first, for a new machine name, and returns that name. */
	private static String snapshots(Path dir, String... schemas) throws Exception {
		WebApp.url();
		// nanoTime gives a name no other test or earlier run has used, so only the snapshots
		// stored here count as this machine's.
		String pc = "pc" + System.nanoTime();
		for (String schema : schemas) {
			// Each schema goes into its own temporary file wrapped in a schema element and is
			// stored in argument order, so the last argument becomes the newest snapshot.
			Path f = Files.createTempFile(dir, "v", ".xml");
			Files.write(f, ("<schema>" + schema + "</schema>").getBytes());
			SchemaDiffSummary.parseXmlSchema(f.toString(), "RPOS7", pc);
		}
		return pc;
	}

	/** Runs the tool for the machine in dir/run (so its schema file is dir/sqlscript/RPOS7_tableschema.xml) and reads the report. */
	private static String summary(Path dir, String pc) throws Exception {
		Path run = Files.createDirectories(dir.resolve("run"));
		// The tool runs in dir/run while dir is passed as the base folder; the report's name is
		// taken from the printed text because its digits vary.
		String out = Tool.run(run.toFile(), SchemaDiffSummary.class, "RPOS7", pc, dir.toString())[1];
		Matcher m = Pattern.compile("changes_tableschema_\\d+\\.txt").matcher(out);
		assertTrue(m.find(), out);
		// The report is written in dir, not in the run folder.
		return new String(Files.readAllBytes(dir.resolve(m.group())));
	}
}
