package com.ixravan.migrator;

import com.ixravan.migrator.util.Console;
import com.ixravan.migrator.util.JdbcUrlParser;
import com.ixravan.migrator.util.JdbcUtils;
import com.ixravan.migrator.util.ProcessUtils;
import com.ixravan.migrator.util.PropertiesFileEditor;
import com.ixravan.migrator.util.SqlScriptLoader;
import com.ixravan.migrator.util.TomcatControl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Migrates an existing IxraVan 8.1.23 install to IxraVan 8.2.9:
 *   - delegates installation of the new Tomcat + IxraVan to OKMInstaller.jar
 *   - detects the JDBC dialect and drives the DB phases:
 *     B) classic schema (ddl-auto=update) + squashed data actions, Flyway disabled
 *     C) activate Flyway (ddl-auto=validate + baseline-on-migrate), with baseline-version retry loop
 *     D) resync sequences
 */
public class Migration {

	private static final Logger log = LoggerFactory.getLogger(Migration.class);

	private static final Pattern FAILED_MIGRATION = Pattern.compile(
			"Migration of schema .* to version \"([0-9.]+) - [^\"]*\" failed");

	/* Flyway schema history table name. */
	private static final String FLYWAY_SCHEMA_HISTORY_TABLE = "OKM_SCHEMA_HISTORY";

	/* Source and target versions are part of what this migrator does by definition. */
	private static final String OKM_81_REQUIRED_VERSION = "8.1.23";
	private static final String OKM_82_TOMCAT_VERSION = "10.1.59";
	private static final String OKM_82_LAST_VERSION = "8.2.9";

	private static final int OLD_TOMCAT_STOP_TIMEOUT_SECONDS = 60;
	private static final int MAX_FLYWAY_RETRY_ATTEMPTS = 20;

	private final File oldOkmProperties;
	private final File installerJar;
	private final File updaterJar;
	private final File parentDir;
	private final String authUser;
	private final String authPass;
	private final boolean service;

	public Migration(File installerJar, File updaterJar, File parentDir, File oldOkmProperties,
			String authUser, String authPass, boolean service) {
		this.oldOkmProperties = oldOkmProperties;
		this.installerJar = installerJar;
		this.updaterJar = updaterJar;
		this.parentDir = parentDir;
		this.authUser = authUser;
		this.authPass = authPass;
		this.service = service;
	}

	/**
	 * Execute full migration.
	 *
	 * Phases:
	 *   - A:  install Tomcat + IxraVan from the installer jar
	 *   - B:  classic schema (ddl-auto=update) + squashed data actions
	 *   - C:  activate Flyway (ddl-auto=validate + baseline-on-migrate)
	 *   - D:  resync sequences
	 */
	public void run() throws Exception {
		log.info("### MIGRATION: BEGIN ###");
		Console.println("### MIGRATION: BEGIN ###", Ansi.Color.MAGENTA);

		// 0. Preconditions -- fail fast on an unsupported old version and stop a
		// still-running old Tomcat.
		checkPreconditions(oldOkmProperties, updaterJar, service);
		Console.println("Old install confirmed: IxraVan " + OKM_81_REQUIRED_VERSION, Ansi.Color.YELLOW);
		Console.println("- Phase A: install Tomcat " + OKM_82_TOMCAT_VERSION
				+ " + IxraVan " + OKM_82_LAST_VERSION + " (delegated to OKMInstaller.jar)", Ansi.Color.CYAN);

		// 1. Old DB connection info
		JdbcUrlParser.DbConnInfo dbInfo = readOldDbConnInfo();
		Console.println("Database: " + dbInfo.dbType + " @ " + dbInfo.dbHost + "/" + dbInfo.dbName, Ansi.Color.YELLOW);

		// 1b. Configured-dialect vs server sanity
		warnOnMysqlMariadbMismatch(dbInfo.dbType);

		// 2. Run the installer. If it fails, restore the 'tomcat' symlink removed
		// here so a retry starts from a clean state.
		boolean removedSymlink = removeStaleOldTomcatSymlink();
		File newTomcatHome;
		try {
			newTomcatHome = runInstaller(dbInfo);
		} catch (Exception e) {
			// Restored only when this run removed the link. A pre-existing state is left as the
			// installer left it.
			if (removedSymlink) {
				restoreOldTomcatSymlink();
			}
			throw e;
		}

		// 3. Copy and append old OKM props
		File okmProps = new File(newTomcatHome, "ixravan.properties");
		migrateOldProperties(okmProps);

		// 4. New tomcat. The URL/port is read from the new server.xml the installer
		// just generated -- never hardcoded.
		String tomcatUrl = readTomcatUrl(newTomcatHome);
		TomcatControl tomcat = new TomcatControl(updaterJar, newTomcatHome, service);
		Console.println("New Tomcat installed at " + newTomcatHome + " (" + tomcatUrl + ")", Ansi.Color.GREEN);

		// B. Classic schema + squashed data actions, with Flyway disabled.
		log.info("Phase B: classic schema pass");
		Console.println("- Phase B: classic schema pass (ddl-auto=update) + squashed data actions", Ansi.Color.CYAN);
		// Hibernate brings the schema up to the new entities while Flyway is off, so no versioned
		// migration touches the classic schema in this phase.
		PropertiesFileEditor.set(okmProps, "spring.jpa.hibernate.ddl-auto", "update");
		PropertiesFileEditor.set(okmProps, "spring.flyway.enabled", "false");
		// Temporarily run Phase B as cluster node "slave"; the original value is
		// restored right afterwards.
		String origClusterNode = PropertiesFileEditor.read(okmProps, "cluster.node");
		PropertiesFileEditor.set(okmProps, "cluster.node", "slave");
		tomcat.start();
		// The first boot gets 300 s because it performs the schema update. Flyway attempts get 120
		// s each.
		boolean classicBootOk = TomcatControl.waitForResponse(tomcatUrl, 300);
		tomcat.stop();
		// A fixed 15 s pause after stop, before the properties are edited and the database is
		// accessed directly.
		Thread.sleep(15_000);
		// Restore cluster.node (or remove it if it was not set before).
		if (origClusterNode != null) {
			PropertiesFileEditor.set(okmProps, "cluster.node", origClusterNode);
		} else {
			PropertiesFileEditor.remove(okmProps, "cluster.node");
		}
		// Thrown only now, so that a boot that did not respond still leaves Tomcat stopped and
		// cluster.node restored.
		if (!classicBootOk) {
			throw new IOException("IxraVan did not respond after the classic ddl-auto=update boot");
		}

		String dialectName = JdbcUtils.readDialectName(okmProps);
		log.info("Detected dialect: {}", dialectName);
		Console.println("Detected dialect: " + dialectName, Ansi.Color.YELLOW);

		try (Connection conn = JdbcUtils.connect(okmProps)) {
			// Statements that fail are logged and skipped, so a statement already applied by an
			// earlier run does not abort the migration.
			executeStatementsTolerantly(conn, SqlScriptLoader.loadStatements(getClass(), "/migration/squash-actions.sql"));
		}

		// Resync sequences once before activating Flyway.
		resyncSequences(dialectName, okmProps);

		// C + D with baseline-version retry loop
		log.info("Phase C: activate Flyway");
		Console.println("- Phase C: activate Flyway", Ansi.Color.CYAN);
		// From here on Hibernate only validates the schema, so a mismatch left after Phase B fails
		// the boot and counts as a failed attempt.
		PropertiesFileEditor.set(okmProps, "spring.jpa.hibernate.ddl-auto", "validate");
		PropertiesFileEditor.set(okmProps, "spring.flyway.enabled", "true");
		PropertiesFileEditor.appendComment(okmProps, "# Flyway baseline (set by OKMMigrator)");
		PropertiesFileEditor.set(okmProps, "spring.flyway.baseline-on-migrate", "true");
		PropertiesFileEditor.set(okmProps, "spring.flyway.baseline-version", "8.2.6.0");

		// Retry loop: each failed boot raises spring.flyway.baseline-version to the version Flyway
		// reported as failed, so that migration is treated as already applied on the next attempt.
		// The loop ends on a successful response, on a failure whose version cannot be found in
		// the log, or once MAX_FLYWAY_RETRY_ATTEMPTS is reached.
		File ixravanLog = new File(newTomcatHome, "logs/ixravan.log");
		for (int attempt = 1; ; attempt++) {
			log.info("Flyway activation attempt {}/{}", attempt, MAX_FLYWAY_RETRY_ATTEMPTS);
			Console.println("  attempt " + attempt + "/" + MAX_FLYWAY_RETRY_ATTEMPTS + "...", Ansi.Color.CYAN);
			// Only what this attempt appends to the log is searched for a failed migration.
			long logOffset = ixravanLog.length();
			tomcat.start();
			boolean ok = TomcatControl.waitForResponse(tomcatUrl, 120);

			if (ok) {
				// Resync again now that Flyway has run.
				log.info("Phase D: resync sequences ({})", dialectName);
				Console.println("- Phase D: resync sequences (" + dialectName + ")", Ansi.Color.CYAN);
				resyncSequences(dialectName, okmProps);
				log.info("### MIGRATION: DONE - now running IxraVan {} at {} ###", OKM_82_LAST_VERSION, tomcatUrl);
				Console.println("### MIGRATION: DONE - now running IxraVan " + OKM_82_LAST_VERSION
						+ " at " + tomcatUrl + " ###", Ansi.Color.GREEN);
				return;
			} else {
				tomcat.stop();
				Thread.sleep(15_000);
				// The log is read after stop() and the pause, so it includes the output of the
				// failed boot.
				String failedVersion = findFailedMigrationVersion(ixravanLog, logOffset);
				if (failedVersion == null) {
					throw new IOException("Flyway activation failed and the cause could not be determined automatically. Check logs/ixravan.log manually.");
				}
				// An undeterminable cause aborts immediately, before the attempt limit is checked.
				if (attempt >= MAX_FLYWAY_RETRY_ATTEMPTS) {
					throw new IOException("Flyway activation still failing after " + attempt
							+ " attempts (last conflicting version: " + failedVersion + ")");
				}
				log.warn("Flyway migration to version {} conflicted with the classic schema, retrying with a higher baseline", failedVersion);
				Console.println("  conflict on version " + failedVersion + ", retrying with a higher baseline", Ansi.Color.YELLOW);
				try (Connection conn = JdbcUtils.connect(okmProps)) {
					// Flyway only applies baseline-on-migrate when its history table is absent, so
					// the table is dropped before retrying. Otherwise the new baseline-version
					// would be ignored.
					JdbcUtils.dropSchemaHistoryTable(conn, dialectName, FLYWAY_SCHEMA_HISTORY_TABLE);
				}
				PropertiesFileEditor.set(okmProps, "spring.flyway.baseline-version", failedVersion);
			}
		}
	}

	/**
	 * Append the original 8.1.23 ixravan.properties file to the brand new from the
	 * installer.
	 */
	private void migrateOldProperties(File okmProps) throws IOException {
		File backup = new File(okmProps.getParentFile(), "ixravan.properties." + OKM_81_REQUIRED_VERSION);
		// REPLACE_EXISTING makes a rerun overwrite the previous backup.
		Files.copy(oldOkmProperties.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log.info("Old {} copied to {}", oldOkmProperties, backup);

		// Append every old key/value the new file doesn't already define.
		List<String> keys = PropertiesFileEditor.appendMissing(
				oldOkmProperties, okmProps, "# Migrated from IxraVan " + OKM_81_REQUIRED_VERSION);
		log.info("Migrated {} properties from {}: {}", keys.size(), oldOkmProperties, keys);
		Console.println("Migrated " + keys.size() + " properties from the old ixravan.properties"
				+ (keys.isEmpty() ? "" : ": " + keys), Ansi.Color.YELLOW);
	}


	/** Re-sync sequences using the dialect's update_seq script. */
	private void resyncSequences(String dialectName, File okmProps) throws IOException, SQLException {
		try (Connection conn = JdbcUtils.connect(okmProps)) {
			// Example: dialect "oracle" loads /migration/update_seq_oracle.sql, which is split
			// into PL/SQL blocks rather than ';'-separated statements.
			String updateSeqResource = "/migration/update_seq_" + dialectName + ".sql";
			List<String> updateSeqStatements;
			if ("oracle".equals(dialectName)) {
				updateSeqStatements = SqlScriptLoader.loadOracleBlocks(getClass(), updateSeqResource);
			} else if ("sqlserver".equals(dialectName)) {
				updateSeqStatements = SqlScriptLoader.loadSqlServerBatches(getClass(), updateSeqResource);
			} else {
				updateSeqStatements = SqlScriptLoader.loadStatements(getClass(), updateSeqResource);
			}
			executeStatementsTolerantly(conn, updateSeqStatements);
		}
	}

	/** Execute each statement, logging and skipping the ones that fail. */
	private void executeStatementsTolerantly(Connection conn, List<String> statements) throws SQLException {
		for (String sql : statements) {
			try {
				JdbcUtils.execute(conn, sql);
			} catch (SQLException e) {
				// Only statement failures are tolerated. A failure to connect still propagates
				// from the caller.
				log.warn("Statement failed, skipping ({}): {}", e.getMessage(), sql);
			}
		}
	}

	/**
	 * Confirm the running IxraVan instance is exactly the supported source version,
	 * reading okm.version from the old install's WEB-INF/classes/version.properties.
	 */
	private static void checkOldVersion(File oldOkmProperties) throws IOException {
		File oldTomcatHome = oldOkmProperties.getParentFile();
		File versionFile = new File(oldTomcatHome, "webapps/ixravan/WEB-INF/classes/version.properties");
		if (!versionFile.isFile()) {
			throw new IOException("Could not find " + versionFile + " to check the old IxraVan version");
		}
		String version = PropertiesFileEditor.read(versionFile, "okm.version");
		// Order matters: the exact target version gets its own message before the generic 8.2
		// prefix check. A missing okm.version falls through to the last check and is reported as
		// "null".
		if (OKM_82_LAST_VERSION.equals(version)) {
			throw new IOException("Old instance is already IxraVan " + version
					+ " - nothing to migrate, the migration has already been done");
		}
		if (version != null && version.startsWith("8.2")) {
			throw new IOException("Old instance is already IxraVan " + version
					+ " - nothing to do, migrator only supports migrating from " + OKM_81_REQUIRED_VERSION);
		}
		if (!OKM_81_REQUIRED_VERSION.equals(version)) {
			throw new IOException("Old instance is IxraVan " + version
					+ " - migrator only supports migrating from " + OKM_81_REQUIRED_VERSION
					+ " (update within the 8.1 series with OKMUpdater.jar first)");
		}
	}

	/**
	 * Run the fail-fast preconditions: check the old version and stop the old
	 * Tomcat if it is still running.
	 */
	public static void checkPreconditions(File oldOkmProperties, File updaterJar, boolean service)
			throws IOException, InterruptedException {
		checkOldVersion(oldOkmProperties);

		// Stop the old Tomcat if it's still running. A stopped one is left alone.
		File oldTomcatHome = oldOkmProperties.getParentFile();
		int oldPort = readTomcatPort(oldTomcatHome);
		// Any listener on the old connector port triggers a stop of the old install, whatever
		// process it belongs to.
		if (isPortInUse(oldPort)) {
			log.info("Old Tomcat port {} is in use - stopping it", oldPort);
			Console.println("Old Tomcat (port " + oldPort + ") is still running - stopping it", Ansi.Color.YELLOW);
			new TomcatControl(updaterJar, oldTomcatHome, service).stop();
			Console.print("Waiting for the old Tomcat to go down... ", Ansi.Color.CYAN);
			if (!waitForPortFree(oldPort, OLD_TOMCAT_STOP_TIMEOUT_SECONDS)) {
				throw new IOException("Old Tomcat did not stop within " + OLD_TOMCAT_STOP_TIMEOUT_SECONDS
						+ "s (port " + oldPort + " still in use) - stop it manually before running migrator");
			}
			Console.println("stopped.", Ansi.Color.GREEN);
			log.info("Old Tomcat stopped, port {} is free", oldPort);
		}
	}

	/** Poll until nothing listens on {@code port}, or the timeout expires. */
	private static boolean waitForPortFree(int port, int timeoutSeconds) throws InterruptedException {
		// Polls every 5 s and does one last check after the deadline. With 60 s this means about
		// 12 checks plus the final one.
		long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (System.currentTimeMillis() < deadline) {
			if (!isPortInUse(port)) {
				return true;
			}
			Thread.sleep(5_000);
		}
		return !isPortInUse(port);
	}

	/**
	 * If parentDir/tomcat is a symlink to the old install, delete it so the
	 * installer can replace it. A symlink pointing elsewhere aborts the migration.
	 * Returns true if this removed the old-install symlink (so a failed install
	 * can restore it).
	 */
	private boolean removeStaleOldTomcatSymlink() throws IOException {
		File tomcatLink = new File(parentDir, "tomcat");
		if (!Files.isSymbolicLink(tomcatLink.toPath())) {
			return false;
		}
		File target = tomcatLink.toPath().toRealPath().toFile();
		// Both sides go through toRealPath so that chained links and relative paths compare as the
		// same directory.
		File oldTomcatHome = oldOkmProperties.getParentFile().toPath().toRealPath().toFile();
		if (!target.equals(oldTomcatHome)) {
			throw new IOException("'" + tomcatLink + "' already exists and does not point at the old install ("
					+ oldTomcatHome + ") - refusing to touch it, pick a different --parent-dir");
		}
		
		// Refuse to remove the symlink while the old Tomcat is still running.
		int oldPort = readTomcatPort(oldTomcatHome);
		if (isPortInUse(oldPort)) {
			throw new IOException("The old Tomcat (" + oldTomcatHome + ") still appears to be running on port "
					+ oldPort + " - stop it before running migrator");
		}
		log.info("Removing stale 'tomcat' symlink -> {} (old install, about to be replaced)", target);
		Files.delete(tomcatLink.toPath());
		return true;
	}

	/**
	 * Recreate the 'tomcat' symlink to the old install after a failed install.
	 * No-op when something already exists at that path.
	 */
	private void restoreOldTomcatSymlink() {
		try {
			File tomcatLink = new File(parentDir, "tomcat");
			// NOFOLLOW_LINKS makes a dangling link count as existing, so whatever sits at that
			// path is never replaced.
			if (!Files.exists(tomcatLink.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				File oldTomcatHome = oldOkmProperties.getParentFile();
				Files.createSymbolicLink(tomcatLink.toPath(), oldTomcatHome.toPath());
				log.info("Restored 'tomcat' symlink -> {} after a failed install attempt", oldTomcatHome);
				Console.println("Restored 'tomcat' symlink to the old install (install attempt failed)", Ansi.Color.YELLOW);
			}
		} catch (IOException e) {
			log.warn("Could not restore 'tomcat' symlink: {}", e.getMessage());
		}
	}


	/**
	 * Compare the configured MySQL/MariaDB type with the actual server type and
	 * the presence of *_SEQ sequence-emulation tables. Only warns -- the
	 * migration proceeds regardless.
	 */
	private void warnOnMysqlMariadbMismatch(String dbType) {
		if (!"mysql".equals(dbType) && !"mariadb".equals(dbType)) {
			return;
		}
		boolean serverIsMariadb;
		int seqTables;
		// Uses the old properties because this runs before the installer has produced the new
		// ixravan.properties.
		try (Connection conn = JdbcUtils.connect(oldOkmProperties); Statement st = conn.createStatement()) {
			DatabaseMetaData md = conn.getMetaData();
			// Product name and version are concatenated because a MariaDB server may report itself
			// under the MySQL product name, with "MariaDB" appearing only in the version string.
			serverIsMariadb = (md.getDatabaseProductName() + " " + md.getDatabaseProductVersion())
					.toLowerCase().contains("mariadb");
			try (ResultSet rs = st.executeQuery(
					"SELECT COUNT(*) FROM information_schema.TABLES " +
							"WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE '%\\_SEQ' AND TABLE_TYPE = 'BASE TABLE'")) {
				rs.next();
				seqTables = rs.getInt(1);
			}
		} catch (IOException | SQLException e) {
			log.warn("Could not check the MySQL/MariaDB server type: {}", e.getMessage());
			return;
		}
		log.info("Configured dbType: {}, MariaDB server: {}, *_SEQ tables: {}",
				dbType, serverIsMariadb, seqTables);
		// Branch order matters: a mariadb config with *_SEQ tables reports the sequence problem
		// even when the server is also MySQL.
		if ("mysql".equals(dbType) && serverIsMariadb) {
			warn("Configured as MySQL but the server is MariaDB. Keeping MySQL: IxraVan 8.2 will emulate sequences" +
					" with *_SEQ tables, so switching to MariaDBDialect later requires converting them to native sequences first.");
		} else if ("mariadb".equals(dbType) && seqTables > 0) {
			warn("Configured as MariaDB but the schema has " + seqTables + " *_SEQ tables (MySQL-style sequence emulation):" +
					" the sequence resync (native ALTER SEQUENCE) will fail on them and IDs could collide after the migration.");
		} else if ("mariadb".equals(dbType) && !serverIsMariadb) {
			warn("Configured as MariaDB but the server is MySQL.");
		}
	}

	private static void warn(String msg) {
		log.warn(msg);
		Console.println("WARNING: " + msg, Ansi.Color.YELLOW);
	}

	private JdbcUrlParser.DbConnInfo readOldDbConnInfo() throws IOException {
		String url = PropertiesFileEditor.read(oldOkmProperties, "spring.datasource.url");
		if (url == null) throw new IOException("Missing spring.datasource.url in " + oldOkmProperties);
		return JdbcUrlParser.parse(url);
	}

	/**
	 * Run OKMInstaller.jar to install the new Tomcat + IxraVan. DB credentials come
	 * from the old props, the admin authUser/authPass from this migration's
	 * settings; they are passed to the installer as a -b batch on stdin. Returns
	 * the new Tomcat home directory.
	 */
	private File runInstaller(JdbcUrlParser.DbConnInfo dbInfo) throws IOException, InterruptedException {
		String dbUser = PropertiesFileEditor.read(oldOkmProperties, "spring.datasource.username");
		String dbPass = PropertiesFileEditor.read(oldOkmProperties, "spring.datasource.password");

		// The -b batch format uses ';' and ':' as separators, so values containing
		// either are rejected early with a clear message.
		requireNoBatchDelimiters("dbType", dbInfo.dbType);
		requireNoBatchDelimiters("dbHost", dbInfo.dbHost);
		requireNoBatchDelimiters("dbName", dbInfo.dbName);
		requireNoBatchDelimiters("dbUser", dbUser);
		requireNoBatchDelimiters("dbPass", dbPass);
		requireNoBatchDelimiters("authUser", authUser);
		requireNoBatchDelimiters("authPass", authPass);

		// Example:
		// dbType:mysql;dbHost:localhost;dbName:okm;dbUser:u;dbPass:p;authUser:a;authPass:b.
		String batch = "dbType:" + dbInfo.dbType
				+ ";dbHost:" + dbInfo.dbHost
				+ ";dbName:" + dbInfo.dbName
				+ ";dbUser:" + dbUser
				+ ";dbPass:" + dbPass
				+ ";authUser:" + authUser
				+ ";authPass:" + authPass;

		// -ov pins the install to the exact supported target version; -b - reads
		// the batch from stdin.
		List<String> args = Arrays.asList("-ov", OKM_82_LAST_VERSION, "-p", "-b", "-");
		// The batch goes to the installer's stdin because of "-b -". Any non-zero exit aborts
		// Phase A.
		int exitCode = ProcessUtils.runJar(installerJar, parentDir, args, 30L, batch);
		if (exitCode != 0) throw new IOException("OKMInstaller.jar failed with exit code " + exitCode);

		// The installer's output directory is derived from the pinned Tomcat version, giving
		// tomcat-10.1.59 under parentDir.
		File newTomcatHome = new File(parentDir, "tomcat-" + OKM_82_TOMCAT_VERSION);
		if (!newTomcatHome.isDirectory()) {
			throw new IOException("Expected Tomcat directory not found after install: " + newTomcatHome);
		}
		return newTomcatHome;
	}

	/**
	 * Guard the installer's -b batch format, which uses ';' (field separator) and
	 * ':' (key/value separator), so a value containing either cannot be passed.
	 */
	private static void requireNoBatchDelimiters(String field, String value) throws IOException {
		if (value != null && (value.contains(";") || value.contains(":"))) {
			throw new IOException("The " + field + " value contains ';' or ':', which OKMInstaller.jar's -b"
					+ " batch format cannot represent - change it before migrating (it would otherwise fail deep inside Phase A with"
					+ " a confusing 'Invalid options definition' error)");
		}
	}

	/** True if a connection to localhost on the given port succeeds. */
	private static boolean isPortInUse(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("localhost", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Base URL (http://localhost:port) of the new Tomcat, read from its server.xml. */
	private String readTomcatUrl(File tomcatHome) throws IOException {
		return "http://localhost:" + readTomcatPort(tomcatHome);
	}

	/** Plain-HTTP connector port of the Tomcat, read from its conf/server.xml. */
	private static int readTomcatPort(File tomcatHome) throws IOException {
		File serverXml = new File(tomcatHome, "conf/server.xml");
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// Do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			Document doc = domFactory.newDocumentBuilder().parse(serverXml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Inside the Catalina service, pick the plain-HTTP connector: the one
			// carrying no scheme attribute.
			String port = (String) xpath.compile("/Server/Service[@name='Catalina']/Connector[count(@scheme)=0]/@port[1]")
					.evaluate(doc, XPathConstants.STRING);
			if (port == null || port.isEmpty()) {
				throw new IOException("Could not find the HTTP connector port in " + serverXml);
			}
			// A non-numeric port attribute throws NumberFormatException, which is not converted to
			// IOException here.
			return Integer.parseInt(port);
		} catch (ParserConfigurationException | SAXException | XPathExpressionException e) {
			throw new IOException("Could not parse " + serverXml + ": " + e.getMessage(), e);
		}
	}

	/** Last Flyway version reported as failed in the log from {@code offset} on, or null if none. */
	private String findFailedMigrationVersion(File logFile, long offset) throws IOException {
		if (!logFile.isFile()) return null;
		try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
			raf.seek(offset);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = raf.readLine()) != null) sb.append(line).append('\n');
			Matcher m = FAILED_MIGRATION.matcher(sb.toString());
			String last = null;
			while (m.find()) last = m.group(1);
			return last;
		}
	}
}
