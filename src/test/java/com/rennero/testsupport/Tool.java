package com.rennero.testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs a command-line tool's main in a JVM of its own, as the README commands do: with
 * -Draymedi.app.path=target/app (the folder the build lays out) and the classes of this run.
 */
public final class Tool {

	public static final File APP = new File("target/app");

	private Tool() {
	}

	/** Exit code and output (stdout and stderr) of the tool run in dir. */
	public static String[] run(File dir, Class<?> main, String... args) throws Exception {
		return run(dir, Collections.<String, String>emptyMap(), main, args);
	}

	/** The same with extra environment variables. */
	public static String[] run(File dir, Map<String, String> env, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Draymedi.app.path=" + APP.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = File.createTempFile("tool", ".out");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log);
		pb.environment().putAll(env);
		int rc = pb.start().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		return new String[] { String.valueOf(rc), out };
	}
}
