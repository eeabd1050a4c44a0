package com.ixravan.migrator.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL scripts on the classpath into the pieces that JDBC executes one at a time. Comment
 * lines and empty pieces are left out.
 */
public class SqlScriptLoader {

	/**
	 * Statements ended by ';' at the end of a line. A {@code DELIMITER xx} line, as the MySQL
	 * client reads it, changes that end mark, so a compound statement is handed on whole.
	 */
	public static List<String> loadStatements(Class<?> owner, String resource) throws IOException {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		String delimiter = ";";
		for (String line : lines(owner, resource)) {
			if (line.trim().toUpperCase().startsWith("DELIMITER ")) {
				delimiter = line.trim().substring("DELIMITER ".length()).trim();
				continue;
			}
			current.append(line).append('\n');
			if (line.trim().endsWith(delimiter)) {
				String statement = current.toString().trim();
				add(statements, statement.substring(0, statement.length() - delimiter.length()));
				current.setLength(0);
			}
		}
		add(statements, current.toString());
		return statements;
	}

	/** PL/SQL blocks, each ended by a line holding only '/'. */
	public static List<String> loadOracleBlocks(Class<?> owner, String resource) throws IOException {
		return split(owner, resource, "/");
	}

	/** T-SQL batches, each ended by a line holding only GO. */
	public static List<String> loadSqlServerBatches(Class<?> owner, String resource) throws IOException {
		return split(owner, resource, "GO");
	}

	/** Pieces ended by a line holding only the separator, case ignored. */
	private static List<String> split(Class<?> owner, String resource, String separator) throws IOException {
		List<String> pieces = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (String line : lines(owner, resource)) {
			if (line.trim().equalsIgnoreCase(separator)) {
				add(pieces, current.toString());
				current.setLength(0);
			} else {
				current.append(line).append('\n');
			}
		}
		add(pieces, current.toString());
		return pieces;
	}

	/** The resource's lines, without the comment lines. */
	private static List<String> lines(Class<?> owner, String resource) throws IOException {
		try (InputStream in = owner.getResourceAsStream(resource)) {
			if (in == null) throw new IOException("SQL script not found on the classpath: " + resource);
			List<String> lines = new ArrayList<>();
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
				if (!line.trim().startsWith("--")) {
					lines.add(line);
				}
			}
			return lines;
		}
	}

	private static void add(List<String> pieces, String piece) {
		if (!piece.trim().isEmpty()) {
			pieces.add(piece.trim());
		}
	}
}
