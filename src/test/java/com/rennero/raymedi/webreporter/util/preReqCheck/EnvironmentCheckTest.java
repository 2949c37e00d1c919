/*
 * Runs EnvironmentCheck as a tool with a localdata.ini three folders above its working directory
 * and checks which project properties it rewrites. Every property named in getdevProperties is
 * first set to a localhost value, then restored in finally, or deleted when it had no value, so
 * the run's changes do not reach other tests. The samtest GFTSERVER gives exit code 0 and fixed
 * values for GOSECURE_URL and PEER_GROUP_SITE; the hq one gives 11 and leaves GOSECURE_URL as set.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.Tool;
import com.rennero.testsupport.WebApp;

class EnvironmentCheckTest {

	@Test
	void setsTheDevUrlsOnADevMachineAndNothingOnProd(@TempDir Path dir) throws Exception {
		WebApp.url();
		Map<String, String> saved = new HashMap<>();
		for (String name : EnvironmentCheck.getdevProperties().keySet()) {
			saved.put(name, DatabaseUtil.getProjectProperty(name));
			DatabaseUtil.setProjectProperty(name, "http://localhost:1/" + name);
		}
		// The working folder is a/b/c, so localdata.ini at the temporary root sits three levels
		// above it.
		Path work = Files.createDirectories(dir.resolve("a/b/c"));
		try {
			Files.write(dir.resolve("localdata.ini"), "GFTSERVER=https://samtest.example.com\n".getBytes());
			assertEquals("0", Tool.run(work.toFile(), EnvironmentCheck.class)[0]);
			assertEquals("http://stats-qa.vendor.example", DatabaseUtil.getProjectProperty("GOSECURE_URL"));
			assertEquals("mysqldb:7373", DatabaseUtil.getProjectProperty("PEER_GROUP_SITE"));

			// GOSECURE_URL is reset before the second run so an unchanged value shows that run did
			// not write it.
			DatabaseUtil.setProjectProperty("GOSECURE_URL", "http://localhost:1/");
			Files.write(dir.resolve("localdata.ini"), "GFTSERVER=https://hq.example.com\n".getBytes());
			assertEquals("11", Tool.run(work.toFile(), EnvironmentCheck.class)[0]);
			assertEquals("http://localhost:1/", DatabaseUtil.getProjectProperty("GOSECURE_URL"));
		} finally {
			try (java.sql.Connection c = ConnectionUtil.getConnection();
					java.sql.PreparedStatement ps = c.prepareStatement("delete from project_properties where PROP_NAME=?")) {
				for (Map.Entry<String, String> e : saved.entrySet()) {
					if (e.getValue() != null) {
						DatabaseUtil.setProjectProperty(e.getKey(), e.getValue());
					} else {
						ps.setString(1, e.getKey());
						ps.executeUpdate();
					}
				}
			}
		}
	}
}
