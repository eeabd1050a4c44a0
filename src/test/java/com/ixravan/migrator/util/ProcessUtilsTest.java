/*
 * Runs OKMInstaller.jar from stubs/target in a temporary directory with its batch on stdin, then
 * checks the exit code and the properties file it writes.
 */
package com.ixravan.migrator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessUtilsTest {

	@TempDir
	File dir;

	@Test
	void runJarFeedsStdinAndReturnsTheExitCode() throws Exception {
		File installer = new File("stubs/target/OKMInstaller.jar");
		List<String> args = List.of("-ov", "8.2.9", "-p", "-b", "-");
		// An incomplete batch fails, while the full one succeeds, and its URL gets port 3306
		// although the batch names no port.
		assertNotEquals(0, ProcessUtils.runJar(installer, dir, args, 1L, "dbType:mariadb"));
		assertEquals(0, ProcessUtils.runJar(installer, dir, args, 1L,
				"dbType:mariadb;dbHost:db1;dbName:okm;dbUser:u;dbPass:p;authUser:a;authPass:b"));
		assertEquals("jdbc:mariadb://db1:3306/okm",
				PropertiesFileEditor.read(new File(dir, "tomcat-10.1.59/ixravan.properties"), "spring.datasource.url"));
	}
}
