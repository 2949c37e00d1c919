/*
 * Each call streams the input through a BlowFishWriter into an in-memory buffer and returns that
 * buffer once the writer is closed.
 */
package com.rennero.raymedi.common.util;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;

import com.rennero.raymedi.common.io.BlowFishWriter;

/**
 * Blowfish encryption of short texts through {@link BlowFishWriter}.
 */
public final class BlowFishUtil {

	private BlowFishUtil() {
	}

	public static byte[] blowfishEncryption(String text, String key) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer is closed before toByteArray, so any output it emits on close is included.
		try (BlowFishWriter w = new BlowFishWriter(out, key)) {
			w.write(text);
		}
		return out.toByteArray();
	}

	public static String blowfishDecryption(byte[] data, String key) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BlowFishWriter w = new BlowFishWriter(out, Cipher.DECRYPT_MODE, key)) {
			w.write(data, 0, data.length);
		}
		// The bytes are turned into text with the platform's default charset.
		return new String(out.toByteArray());
	}
}
