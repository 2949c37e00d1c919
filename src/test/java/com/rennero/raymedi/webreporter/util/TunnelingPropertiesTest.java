/*
 * Runs TunnelingProperties as a tool from an inst/bin folder and compares the gateway ini it
 * writes with values read from the database, the db config and project properties. The file lands
 * in gft_gateway under the temporary directory, two levels above the working folder.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.Tool;
import com.rennero.testsupport.WebApp;

class TunnelingPropertiesTest {

	@Test
	void writesTheGatewayIniTwoFoldersUp(@TempDir Path dir) throws Exception {
		WebApp.url();
		try (java.sql.Connection c = ConnectionUtil.getConnection()) {
			// A shop row is inserted only when the table is empty, so existing data is kept and
			// the reads below find a row.
			if (!DatabaseUtil.isRecordExists(c, "select 1 from med_shop_mast")) {
				DatabaseUtil.executeQuery(c, "insert into med_shop_mast (MSM_RAD_LIC_NO, MSM_CUSTOMERID) values ('LIC77', 'C42')");
			}
		}
		String lic = DatabaseUtil.getString("select MSM_RAD_LIC_NO from med_shop_mast");
		String customer = DatabaseUtil.getString("select MSM_CUSTOMERID from med_shop_mast");
		Path work = Files.createDirectories(dir.resolve("inst/bin"));

		assertEquals("0", Tool.run(work.toFile(), TunnelingProperties.class)[0]);
		assertEquals("[CONFIG]\nORDERNO=" + lic + "-WR\nCUSTOMERID=" + customer + "\nPRODUCT=" + ConnectionUtil.getDBConfigProperty("BaseProduct")
				+ "\nSERVERPATH=http://localhost:" + DatabaseUtil.getProjectProperty("WR_PEER_GROUP_PORT") + "\nPEERGROUPSERVERPATH=http://"
				+ DatabaseUtil.getProjectProperty("PEER_GROUP_SITE") + "\n", new String(Files.readAllBytes(dir.resolve("gft_gateway/gft_gateway.ini"))));
	}
}
