/*
 * Runs Main as users do: each case starts a fresh JVM in a temporary directory and checks its exit
 * code, console output and the files left behind. run feeds stdin and returns the exit code with
 * the merged output. laySample first copies the sample install and the two jars from stubs/target
 * into that directory. The full migration also connects to the database named in the sample
 * properties, and it starts and stops servers through OKMUpdater.jar.
 */
package com.ixravan.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.migrator.util.JdbcUtils;
import com.ixravan.migrator.util.PropertiesFileEditor;
import com.ixravan.migrator.util.TomcatControl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs as users run them: Main in a child JVM, on a copy of the sample install in stubs/. */
class MainTest {
	static final File SAMPLE = new File("stubs/sample");
	static final File SAMPLE_PROPS = new File(SAMPLE, "tomcat-9.0.80/ixravan.properties");
	static final File UPDATER = new File("stubs/target/OKMUpdater.jar");

	@TempDir
	File dir;

	/** Exit code, then output, of Main run in dir with the stdin text. */
	static String[] run(File dir, String stdin, String... args) throws Exception {
		// The child gets this JVM's java and classpath, so it runs the same Main and libraries as
		// the test.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// stdin is closed after the write, even when the text is empty, so a child waiting for a
		// line or a confirmation sees end of input instead of hanging.
		try (OutputStream in = process.getOutputStream()) {
			in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[]{String.valueOf(process.waitFor()), output};
	}

	/** Copy the sample install and both stand-in jars into dir. */
	void laySample() throws IOException {
		// The trailing /. copies the sample's contents, hidden entries included, and -a keeps the
		// 'tomcat' link a link, which the real-path check in refusedRunsLeaveTheOldInstall needs;
		// join waits for the copy to finish.
		new ProcessBuilder("cp", "-a", SAMPLE + "/.", "stubs/target/OKMInstaller.jar", UPDATER.getPath(), dir.getPath())
				.inheritIO().start().onExit().join();
	}

	@Test
	void helpListsEveryOptionButBatchAndBadOptionFails() throws Exception {
		String[] help = run(dir, "", "--help");
		assertEquals("0", help[0]);
		// Every public option must be named in the help, and the batch option not at all.
		for (String option : List.of("--parent-dir", "--old-properties", "--force", "--help", "--no-service")) {
			assertTrue(help[1].contains(option), option);
		}
		assertFalse(help[1].contains("batch"));
		String[] bad = run(dir, "", "--bogus");
		assertEquals("1", bad[0]);
		assertTrue(bad[1].contains("Parse exception") && bad[1].contains("usage: OKMMigrator.jar"));
	}

	@Test
	void missingPropertiesPrintsBannerThenErrorAndLogsTheTrace() throws Exception {
		String[] result = run(dir, "", "-p", "missing.properties");
		assertEquals("1", result[0]);
		for (String line : List.of("Running on", "Java version", "Free disk size", "RAM size", "CPU cores", "Server IP", "ERROR: ")) {
			assertTrue(result[1].contains(line), line);
		}
		// The log goes to the working directory and must hold Main's stack frames.
		assertTrue(Files.readString(new File(dir, "OKMMigrator.log").toPath()).contains("\tat com.ixravan.migrator.Main"));
	}

	@Test
	void refusedRunsLeaveTheOldInstall() throws Exception {
		laySample();
		String[] incomplete = run(dir, "", "-b", "authUser:admin");
		assertTrue(incomplete[1].contains("ERROR: --batch must contain"), incomplete[1]);
		String[] unconfirmed = run(dir, "n\n", "-b", "authUser:admin;authPass:secret");
		assertEquals("1", unconfirmed[0]);
		assertTrue(unconfirmed[1].contains("Continue? [y/N]") && unconfirmed[1].contains("Aborted."));
		// A failing installer: the 'tomcat' link removed for it is put back.
		Files.writeString(new File(dir, "OKMInstaller.jar").toPath(), "not a jar");
		// Empty stdin with -f still reaches the installer, which fails because the replaced jar is
		// not a jar.
		String[] failed = run(dir, "", "-b", "authUser:admin;authPass:secret", "-f");
		assertEquals("1", failed[0]);
		assertTrue(failed[1].contains("ERROR: OKMInstaller.jar failed with exit code"), failed[1]);
		// Comparing real paths shows that 'tomcat' again resolves to the old home after the
		// failure.
		assertEquals(new File(dir, "tomcat-9.0.80").toPath().toRealPath(), new File(dir, "tomcat").toPath().toRealPath());
	}

	@Test
	void migratesTheSampleInstall() throws Exception {
		laySample();
		try (Connection conn = JdbcUtils.connect(SAMPLE_PROPS)) {
			// Comment lines are blanked before the text is split on ';', and blank pieces are
			// skipped.
			for (String sql : Files.readString(new File(SAMPLE, "schema.sql").toPath()).replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.isBlank()) JdbcUtils.execute(conn, sql);
			}
		}
		File oldHome = new File(dir, "tomcat-9.0.80");
		File newHome = new File(dir, "tomcat-10.1.59");
		// The old Tomcat is started first, so the migrator finds it running and must stop it.
		new TomcatControl(UPDATER, oldHome, true).start();
		try {
			assertTrue(TomcatControl.waitForResponse("http://localhost:8080", 30));
			// -b - reads the batch from the stdin line; if the exit-code check fails, it prints
			// the whole output.
			String[] result = run(dir, "authUser:admin;authPass:secret\n", "-b", "-", "-f");
			assertEquals("0", result[0], result[1]);
			assertTrue(result[1].contains("Old Tomcat (port 8080) is still running - stopping it"));
			assertTrue(result[1].contains("Migration completed successfully."));
			File props = new File(newHome, "ixravan.properties");
			assertEquals("validate", PropertiesFileEditor.read(props, "spring.jpa.hibernate.ddl-auto"));
			assertEquals("master", PropertiesFileEditor.read(props, "cluster.node"));
			assertEquals("/usr/bin/tesseract", PropertiesFileEditor.read(props, "system.ocr"));
			assertEquals("8.2.7.0", PropertiesFileEditor.read(props, "spring.flyway.baseline-version"));
			assertTrue(new File(newHome, "ixravan.properties.8.1.23").isFile());
			try (Connection conn = JdbcUtils.connect(props);
					ResultSet rs = conn.createStatement().executeQuery("SELECT NEXTVAL(OKM_DOCUMENT_NOTE_SEQ)")) {
				rs.next();
				assertTrue(rs.getLong(1) > 120);
			}
		} finally {
			// The finally stops the new home only if the migration created it, and always stops
			// the old one, so a failed assertion still stops both.
			if (newHome.isDirectory()) new TomcatControl(UPDATER, newHome, true).stop();
			new TomcatControl(UPDATER, oldHome, true).stop();
		}
	}
}
