package com.ixravan.migrator.util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC access to the database configured in an ixravan.properties file.
 */
public class JdbcUtils {

	/** Open a connection with the spring.datasource.* settings of the properties file. */
	public static Connection connect(File propertiesFile) throws IOException, SQLException {
		return DriverManager.getConnection(readUrl(propertiesFile), PropertiesFileEditor.read(propertiesFile, "spring.datasource.username"),
				PropertiesFileEditor.read(propertiesFile, "spring.datasource.password"));
	}

	/** Dialect of the file's spring.datasource.url: mysql, mariadb, sqlserver or oracle. */
	public static String readDialectName(File propertiesFile) throws IOException {
		return JdbcUrlParser.parse(readUrl(propertiesFile)).dbType;
	}

	/** The file's spring.datasource.url; a missing one throws. */
	private static String readUrl(File propertiesFile) throws IOException {
		String url = PropertiesFileEditor.read(propertiesFile, "spring.datasource.url");
		if (url == null) throw new IOException("Missing spring.datasource.url in " + propertiesFile);
		return url;
	}

	/** Execute one SQL statement. */
	public static void execute(Connection conn, String sql) throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * Drop Flyway's schema history table where it exists, under the quoted name Flyway created it
	 * with in that dialect.
	 */
	public static void dropSchemaHistoryTable(Connection conn, String dialectName, String table) throws SQLException {
		if ("oracle".equals(dialectName)) {
			// ORA-00942 (table or view does not exist) means there is nothing to drop.
			execute(conn, "BEGIN EXECUTE IMMEDIATE 'DROP TABLE \"" + table + "\"'; EXCEPTION WHEN OTHERS THEN"
					+ " IF SQLCODE != -942 THEN RAISE; END IF; END;");
		} else if ("sqlserver".equals(dialectName)) {
			execute(conn, "DROP TABLE IF EXISTS [" + table + "]");
		} else {
			execute(conn, "DROP TABLE IF EXISTS `" + table + "`");
		}
	}
}
