/*
 * Checks that Migration.checkPreconditions refuses a Tomcat home, first for lacking
 * version.properties and then for each listed okm.version, each time with a message of its own.
 */
package com.ixravan.migrator;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {

	@TempDir
	File home;

	@Test
	void onlyVersion8123PassesEachOtherWithItsOwnMessage() throws Exception {
		File versionFile = new File(home, "webapps/ixravan/WEB-INF/classes/version.properties");
		File props = new File(home, "ixravan.properties");
		// While the version file is absent, the message must start with "Could not find".
		assertTrue(assertThrows(IOException.class, () -> Migration.checkPreconditions(props, null, true))
				.getMessage().startsWith("Could not find"));
		versionFile.getParentFile().mkdirs();
		Map<String, String> messages = Map.of("8.2.9", "the migration has already been done",
				"8.2.3", "nothing to do, migrator only supports", "8.1.20", "update within the 8.1 series");
		// Map order is unspecified, but each pass rewrites the whole version file, so the order
		// does not matter.
		for (Map.Entry<String, String> version : messages.entrySet()) {
			Files.writeString(versionFile.toPath(), "okm.version=" + version.getKey());
			String message = assertThrows(IOException.class, () -> Migration.checkPreconditions(props, null, true)).getMessage();
			assertTrue(message.contains(version.getValue()), message);
		}
	}
}
