package com.rennero.raymedi.common.util;

/**
 * Operating-system helpers: processes, disks and files.
 */
public final class SystemUtil {

	private SystemUtil() {
	}

	/** Runs the command in workDir and waits for it; answers {standard output, error output}. */
	public static String[] executeCommand(String[] command, java.io.File workDir) throws Exception {
		java.io.File out = java.io.File.createTempFile("cmd", ".out");
		java.io.File err = java.io.File.createTempFile("cmd", ".err");
		try {
			new ProcessBuilder(command).directory(workDir).redirectOutput(out).redirectError(err).start().waitFor();
			return new String[] { new String(java.nio.file.Files.readAllBytes(out.toPath())),
					new String(java.nio.file.Files.readAllBytes(err.toPath())) };
		} finally {
			out.delete();
			err.delete();
		}
	}
}
