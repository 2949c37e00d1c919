/*
 * Runs DigestUtil as a command-line tool in a temporary folder and checks the digest it prints. A
 * text argument prints an uppercase "Encoded password=" line, "-f" with a file name prints a
 * lowercase "Enc=" line, and a missing file prints "Enc=null".
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.testsupport.Tool;

class DigestUtilTest {

	@Test
	void printsTheMd5OfATextAndOfAFile(@TempDir Path dir) throws Exception {
		assertTrue(Tool.run(dir.toFile(), DigestUtil.class, "hello")[1].contains("Encoded password= 5DA9C6C208AB046A2F90B0EE12ADCCAF"));
		Files.write(dir.resolve("f.txt"), "hello".getBytes());
		// The file holds the same five bytes as the text argument, so the expected hex differs
		// from the line above only in letter case.
		assertTrue(Tool.run(dir.toFile(), DigestUtil.class, "-f", "f.txt")[1].contains("Enc=5d41402abc4b2a76b9719d911017c592"));
	}

	@Test
	void givesNoDigestForAMissingFile(@TempDir Path dir) throws Exception {
		String out = Tool.run(dir.toFile(), DigestUtil.class, "-f", "missing.txt")[1];
		assertTrue(out.contains("Enc=null"), out);
	}
}
