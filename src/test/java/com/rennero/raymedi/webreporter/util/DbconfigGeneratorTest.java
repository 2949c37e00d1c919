/*
 * Runs DbconfigGenerator as a separate tool in a temporary install tree and checks the files it
 * writes from db_config.ini. The tree holds a dev_help folder with the ini and quartz.properties,
 * and templates whose ## markers must be replaced. A second run with the extra argument local
 * checks that server.xml is then not written.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.testsupport.Tool;

class DbconfigGeneratorTest {

	/**
	 * Missing parent folders are created first so nested template paths can be written in one
	 * call.
	 */
	private static Path write(Path p, String text) throws Exception {
		Files.createDirectories(p.getParent());
		return Files.write(p, text.getBytes());
	}

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p));
	}

	@Test
	void fillsTheTomcatConfigurationFromDbConfigIni(@TempDir Path inst) throws Exception {
		Path base = inst.resolve("WebReporter/dev_help"), conf = inst.resolve("tomcat/conf");
		// The expected server.xml carries raymedi, sa and an empty password although this ini
		// gives shop, an empty user and a password, so those values are not taken from the ini;
		// Is_weborder=1 shows up as true between the instance name and the port.
		write(base.resolve("db_config.ini"), "BaseProduct=DE\nDatabase_Name=shop\nPortNo=1433\nInstanceName=SQLEXPRESS\nIs_weborder=1\nUser_Name=\nPassword=Fiduciary\n");
		write(base.resolve("quartz.properties"), "org.quartz.threadPool.threadCount=5\n");
		write(conf.resolve("server.xml.template"), "<Resource config='##databaseConfigValue##' username='##databaseUsernameValue##' password='##databasePasswordValue##'/>");
		write(conf.resolve("Catalina/localhost/WebReporter.xml.template"), "<Context path='/##app.webappname##'/>");
		write(inst.resolve("tomcat/webapps/ROOT/index.html.template"), "<a href='/##app.webappname##/'>");

		// Tool.run returns the exit code at index 0, and 0 means the run succeeded.
		assertEquals("0", Tool.run(inst.toFile(), DbconfigGenerator.class, base.toString())[0]);
		assertEquals("<Resource config='DE,raymedi,SQLEXPRESS,true,1433' username='sa' password=''/>", read(conf.resolve("server.xml")));
		assertEquals("<Context path='/WebReporter'/>", read(conf.resolve("Catalina/localhost/WebReporter.xml")));
		assertEquals("<a href='/WebReporter/'>", read(inst.resolve("tomcat/webapps/ROOT/index.html")));
		assertTrue(read(inst.resolve("WebReporter/web/WEB-INF/classes/quartz.properties")).contains("threadCount=5"));
		// The batch file lines are expected to end in CRLF.
		assertTrue(read(base.resolve("dbconfig.bat")).contains("set PortNo=1433\r\n"));

		// server.xml is deleted first so its absence after the local run shows that run did not
		// write it.
		Files.delete(conf.resolve("server.xml"));
		assertEquals("0", Tool.run(inst.toFile(), DbconfigGenerator.class, base.toString(), "local")[0]);
		assertFalse(Files.exists(conf.resolve("server.xml")));
	}
}
