/*
 * Runs TestNGWrapper in a separate process, giving it a suite file, a test source and a method
 * name. It checks that the suite's init class runs before the chosen method only.
 */
package com.rennero.raymedi.common.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.testsupport.Tool;

class TestNGWrapperTest {

	@Test
	void runsTheInitClassesThenTheChosenMethodsOfTheGivenSource(@TempDir Path dir) throws Exception {
		// The suite's single test is named init and lists only MockSessionCheck$Init.
		Files.write(dir.resolve("suite.xml"), ("<!DOCTYPE suite SYSTEM \"https://testng.org/testng-1.0.dtd\"><suite name='mock'><test name='init'>"
				+ "<classes><class name='com.rennero.raymedi.common.mock.MockSessionCheck$Init'/></classes></test></suite>").getBytes());
		String[] r = Tool.run(dir.toFile(), TestNGWrapper.class, "suite.xml",
				"src/test/java/com/rennero/raymedi/common/mock/MockSessionCheck.java", "testLoginId");
		assertEquals("0", r[0], r[1]);
		// Two tests run: createSession from the init class and testLoginId. testNotChosen, which
		// would fail, is not run.
		assertTrue(r[1].contains("Total tests run: 2, Passes: 2, Failures: 0"), r[1]);
	}
}
