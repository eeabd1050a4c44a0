package com.ixravan.migrator.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs child Java programs.
 */
public class ProcessUtils {

	/**
	 * Run {@code java -jar jar args} with the running JVM's java, in workDir, its output shown to
	 * the user. The stdin text, when not null, is written to the child before its input is closed.
	 * Past the timeout the child is ended and IOException thrown. Returns the exit code.
	 */
	public static int runJar(File jar, File workDir, List<String> args, long timeoutMinutes, String stdin)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getAbsolutePath()));
		command.addAll(args);
		Process process = new ProcessBuilder(command).directory(workDir)
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream in = process.getOutputStream()) {
			if (stdin != null) {
				in.write((stdin + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// The child ended without reading its input; its exit code tells why.
		}
		if (!process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new IOException(jar.getName() + " did not finish within " + timeoutMinutes + " minutes");
		}
		return process.exitValue();
	}
}
