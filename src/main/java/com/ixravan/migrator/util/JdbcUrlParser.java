package com.ixravan.migrator.util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the database type, host and name out of a JDBC URL.
 */
public class JdbcUrlParser {

	/* Supported URL forms; group 1 is the sub-protocol, 2 the host without its port, 3 the database. */
	private static final Pattern[] URL_FORMS = {
			Pattern.compile("jdbc:(mysql|mariadb)://([^/:?]+)(?::\\d+)?/([^?;]+).*"),
			Pattern.compile("jdbc:(sqlserver)://([^:;\\\\]+)[^;]*;(?:.*;)?databaseName=([^;]+).*"),
			Pattern.compile("jdbc:(oracle):thin:@(?://)?([^:/]+)(?::\\d+)?[:/]([^?]+)")};

	/** Database connection info as the installer's batch carries it. */
	public static class DbConnInfo {
		public final String dbType;
		public final String dbHost;
		public final String dbName;

		DbConnInfo(String dbType, String dbHost, String dbName) {
			this.dbType = dbType;
			this.dbHost = dbHost;
			this.dbName = dbName;
		}
	}

	/** Parse a mysql, mariadb, sqlserver or oracle thin JDBC URL. */
	public static DbConnInfo parse(String url) throws IOException {
		for (Pattern form : URL_FORMS) {
			Matcher m = form.matcher(url);
			if (m.matches()) {
				return new DbConnInfo(m.group(1), m.group(2), m.group(3));
			}
		}
		throw new IOException("Unsupported JDBC URL: " + url);
	}
}
