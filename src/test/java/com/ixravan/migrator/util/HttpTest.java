/*
 * Starts a JDK HttpServer on a free port before each test and stops it after, then drives
 * Downloader.download and TomcatControl.waitForResponse against it.
 */
package com.ixravan.migrator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloader and waitForResponse against a server on this machine. */
class HttpTest {
	HttpServer server;
	String base;

	@TempDir
	File dir;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = "jar bytes".getBytes();
			if (path.equals("/moved")) exchange.getResponseHeaders().add("Location", "/OKMUpdater.jar");
			// /moved answers 302 pointing to /OKMUpdater.jar, that path answers 200, and any other
			// path 404; every answer carries the same body.
			exchange.sendResponseHeaders(path.equals("/moved") ? 302 : path.equals("/OKMUpdater.jar") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void downloadFollowsRedirectsAndLeavesNoFileOnError() throws Exception {
		File jar = new File(dir, "OKMUpdater.jar");
		Downloader.download(base + "/moved", jar);
		assertEquals("jar bytes", Files.readString(jar.toPath()));
		File missing = new File(dir, "OKMInstaller.jar");
		assertThrows(IOException.class, () -> Downloader.download(base + "/missing", missing));
		// Only the first jar remains, so the failed download left neither its target nor its .part
		// file.
		assertEquals(1, dir.list().length);
	}

	@Test
	void waitForResponseNeedsAStatusBelow400() throws Exception {
		assertTrue(TomcatControl.waitForResponse(base + "/OKMUpdater.jar", 5));
		// A 404 is not below 400, and a stopped server refuses the connection; both cases run out
		// the 2 seconds and give false.
		assertFalse(TomcatControl.waitForResponse(base + "/missing", 2));
		server.stop(0);
		assertFalse(TomcatControl.waitForResponse(base, 2));
	}
}
