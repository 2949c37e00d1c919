/*
 * Runs DBStatusUtil as a tool with an output file name and checks the HTML it writes. The page has
 * the InnoDB monitor text after the innodb_status= label, then Process List, Variables and Status
 * tables with rows such as the webreporter connection, port and Uptime.
 */
package com.rennero.raymedi.commonweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.testsupport.Tool;

class DBStatusUtilTest {

	@Test
	void writesTheMariaDbStatusPage(@TempDir Path dir) throws Exception {
		// "0" in element 0 of the run's result marks a successful run.
		assertEquals("0", Tool.run(dir.toFile(), DBStatusUtil.class, "status.html")[0]);
		String html = new String(Files.readAllBytes(dir.resolve("status.html")));
		assertTrue(html.contains(" innodb_status=\n") && html.contains("INNODB MONITOR OUTPUT"));
		assertTrue(html.contains("<b>Process List</b>") && html.contains("<td>webreporter</td>"));
		assertTrue(html.contains("<b>Variables</b>") && html.contains("<td>port</td>"));
		assertTrue(html.contains("<b>Status</b>") && html.contains("<td>Uptime</td>"));
	}
}
