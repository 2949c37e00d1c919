/*
 * Checks that BlowFishWriter's output, decrypted by BlowFishUtil with the same key string, gives
 * exactly the characters written. This holds both for direct writes and for writes through a
 * PrintWriter.
 */
package com.rennero.raymedi.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.BlowFishUtil;

class BlowFishWriterTest {

	@Test
	void writesThePartOfTheStringGivenByOffsetAndLength() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BlowFishWriter w = new BlowFishWriter(out, "email_report")) {
			// Offset 2 and length 3 select indices 2 to 4 of abcdefgh, that is cde.
			w.write("abcdefgh", 2, 3);
		}
		// out is read only after try-with-resources has closed the writer.
		assertEquals("cde", BlowFishUtil.blowfishDecryption(out.toByteArray(), "email_report"));
	}

	@Test
	void encryptsTheCharactersWrittenThroughAPrintWriter() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PrintWriter w = new PrintWriter(new BlowFishWriter(out, "email_report"))) {
			w.print("ab".toCharArray());
			w.print('c');
		}
		assertEquals("abc", BlowFishUtil.blowfishDecryption(out.toByteArray(), "email_report"));
	}
}
