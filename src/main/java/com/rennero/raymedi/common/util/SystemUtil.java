package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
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

	/** Runs the command in dir and waits; answers its output (stdout, then stderr), throws when it exits non-zero. */
	public static String execute(String[] cmd, File dir) throws Exception {
		String[] r = executeCommand(cmd, dir);
		if (!"0".equals(r[2])) {
			throw new Exception(cmd[0] + " exited with " + r[2] + ": " + r[0] + r[1]);
		}
		return r[0] + r[1];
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

	/** Runs the command in workDir and waits for it; answers {standard output, error output, exit code}. */
	public static String[] executeCommand(String[] command, File workDir) throws Exception {
		File out = File.createTempFile("cmd", ".out");
		File err = File.createTempFile("cmd", ".err");
		try {
			int rc = new ProcessBuilder(command).directory(workDir).redirectOutput(out).redirectError(err).start().waitFor();
			return new String[] { new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(err.toPath())),
					String.valueOf(rc) };
		} finally {
			out.delete();
			err.delete();
		}
	}
}
