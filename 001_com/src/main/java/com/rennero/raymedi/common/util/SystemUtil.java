package com.rennero.raymedi.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Operating-system helpers: processes, disks and files.
 */
public final class SystemUtil {

	private SystemUtil() {
	}

	/** Percent used (0-100) of the disk that holds catalina.home, or the user's home without it. */
	public static double getDiskforHomeDetails() throws Exception {
		File home = new File(System.getProperty("catalina.home", System.getProperty("user.home")));
		return 100.0 * (home.getTotalSpace() - home.getFreeSpace()) / home.getTotalSpace();
	}

	/** Runs the command in dir and waits; answers its output (stdout and stderr), throws when it exits non-zero. */
	public static String execute(String[] cmd, File dir) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		String result = new String(out.toByteArray(), Charset.defaultCharset());
		int rc = p.waitFor();
		if (rc != 0) {
			throw new Exception(cmd[0] + " exited with " + rc + ": " + result);
		}
		return result;
	}

	/** Zips the files of sourceDir whose extension is in extCsv (e.g. "dmp,log,txt"), under parentDirName in the zip when given. */
	public static void compressFile(String zipPath, String sourceDir, String extCsv, String parentDirName) throws Exception {
		List<String> exts = Arrays.asList(extCsv.split(","));
		File[] files = new File(sourceDir).listFiles();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (File f : files == null ? new File[0] : files) {
				String name = f.getName();
				if (!f.isFile() || !exts.contains(name.substring(name.lastIndexOf('.') + 1))) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(parentDirName == null ? name : parentDirName + "/" + name));
				try (InputStream in = new FileInputStream(f)) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1;) {
						zip.write(buf, 0, n);
					}
				}
				zip.closeEntry();
			}
		}
	}

	/** Deletes the files in dir (not its subfolders). */
	public static void deleteDirectoryFiles(File dir) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isFile()) {
				f.delete();
			}
		}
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
