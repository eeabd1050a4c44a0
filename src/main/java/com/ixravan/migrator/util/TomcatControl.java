package com.ixravan.migrator.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Starts and stops a Tomcat through OKMUpdater.jar.
 */
public class TomcatControl {

	private final File updaterJar;
	private final File tomcatHome;
	private final boolean service;

	public TomcatControl(File updaterJar, File tomcatHome, boolean service) {
		this.updaterJar = updaterJar;
		this.tomcatHome = tomcatHome;
		this.service = service;
	}

	/** Start the Tomcat. */
	public void start() throws IOException, InterruptedException {
		runUpdater("--start");
	}

	/** Stop the Tomcat. */
	public void stop() throws IOException, InterruptedException {
		runUpdater("--stop");
	}

	/** Run OKMUpdater.jar in the Tomcat home with the action; a non-zero exit throws. */
	private void runUpdater(String action) throws IOException, InterruptedException {
		List<String> args = service ? List.of(action) : List.of(action, "--no-service");
		int exitCode = ProcessUtils.runJar(updaterJar, tomcatHome, args, 10L, null);
		if (exitCode != 0) throw new IOException("OKMUpdater.jar " + action + " failed with exit code " + exitCode);
	}

	/**
	 * Poll the URL until it answers with an HTTP status below 400 (true) or the seconds run out
	 * (false).
	 */
	public static boolean waitForResponse(String url, int seconds) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < deadline) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(5000);
				int status = conn.getResponseCode();
				conn.disconnect();
				if (status < 400) {
					return true;
				}
			} catch (IOException e) {
				// Not answering yet.
			}
			Thread.sleep(1000);
		}
		return false;
	}
}
