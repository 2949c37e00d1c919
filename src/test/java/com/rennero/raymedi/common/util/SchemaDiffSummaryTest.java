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

	private static final String ITEM = "<table name='item'><fields><field name='id'><data-type>%s</data-type><primary-key>Y</primary-key></field>%s</fields></table>";

	@Test
	void summarisesTheTableAndColumnChangesBetweenTheTwoNewestSnapshots(@TempDir Path dir) throws Exception {
		WebApp.url();
		String pc = "pc" + System.nanoTime();
		Files.write(dir.resolve("v1.xml"), ("<schema>" + String.format(ITEM, "int", "") + "</schema>").getBytes());
		Files.write(dir.resolve("v2.xml"), ("<schema>" + String.format(ITEM, "bigint", "<field name='item_label'><data-type>varchar(50)</data-type></field>")
				+ "<table name='stock'><fields><field name='qty'><data-type>int</data-type></field></fields></table></schema>").getBytes());
		SchemaDiffSummary.parseXmlSchema(dir.resolve("v1.xml").toString(), "RPOS7", pc);
		SchemaDiffSummary.parseXmlSchema(dir.resolve("v2.xml").toString(), "RPOS7", pc);

		String out = Tool.run(dir.toFile(), SchemaDiffSummary.class, "RPOS7", pc, dir.toString())[1];
		Matcher m = Pattern.compile("changes_tableschema_\\d+\\.txt").matcher(out);
		assertTrue(m.find(), out);
		String summary = new String(Files.readAllBytes(dir.resolve(m.group())));
		assertTrue(summary.contains("Table Added") && summary.contains("Table Name : stock"), summary);
		assertTrue(summary.contains("Table Name : item\tColumn Name : item_label"), summary);
		assertTrue(summary.contains("Column Name : id\tData Type   : bigint") && summary.contains("Data Type   : int"), summary);
	}
}
