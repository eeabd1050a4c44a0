package com.ixravan.migrator.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Edits a .properties file in place: only the entries named are touched, and every other line,
 * comment and the order stay as they were. The file is ISO-8859-1, as java.util.Properties reads it.
 */
public class PropertiesFileEditor {

	/** Value of the key with java.util.Properties semantics, or null when absent. */
	public static String read(File file, String key) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			Properties props = new Properties();
			props.load(reader);
			return props.getProperty(key);
		}
	}

	/** Rewrite the key's entry where it stands, or append {@code key=value} at the end. */
	public static void set(File file, String key, String value) throws IOException {
		List<String> entries = entries(file);
		boolean found = false;
		for (int i = 0; i < entries.size(); i++) {
			if (key.equals(keyOf(entries.get(i)))) {
				entries.set(i, entry(key, value));
				found = true;
			}
		}
		if (!found) {
			entries.add(entry(key, value));
		}
		write(file, entries);
	}

	/** Remove the key's entry. */
	public static void remove(File file, String key) throws IOException {
		List<String> entries = entries(file);
		List<String> kept = new ArrayList<>();
		for (String entry : entries) {
			if (!key.equals(keyOf(entry))) {
				kept.add(entry);
			}
		}
		write(file, kept);
	}

	/** Append a comment line at the end. */
	public static void appendComment(File file, String line) throws IOException {
		List<String> entries = entries(file);
		entries.add(line);
		write(file, entries);
	}

	/**
	 * Append, under the header, each entry of {@code from} whose key {@code to} does not define,
	 * as written in {@code from} and in its order. Returns the appended keys.
	 */
	public static List<String> appendMissing(File from, File to, String header) throws IOException {
		List<String> entries = entries(to);
		List<String> defined = new ArrayList<>();
		for (String entry : entries) {
			defined.add(keyOf(entry));
		}
		// A key repeated in 'from' keeps its first place and its last entry, as Properties reads it.
		Map<String, String> missing = new LinkedHashMap<>();
		for (String entry : entries(from)) {
			String key = keyOf(entry);
			if (key != null && !defined.contains(key)) {
				missing.put(key, entry);
			}
		}
		if (!missing.isEmpty()) {
			entries.add(header);
			entries.addAll(missing.values());
			write(to, entries);
		}
		return new ArrayList<>(missing.keySet());
	}

	/** The file's logical lines: each entry with its continuation lines, comments and blank lines. */
	private static List<String> entries(File file) throws IOException {
		List<String> entries = new ArrayList<>();
		StringBuilder current = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			boolean comment = current == null && (line.stripLeading().startsWith("#") || line.stripLeading().startsWith("!"));
			current = current == null ? new StringBuilder(line) : current.append('\n').append(line);
			// An odd number of trailing backslashes continues the entry on the next line.
			int backslashes = line.length() - line.replaceAll("\\\\+$", "").length();
			if (comment || backslashes % 2 == 0) {
				entries.add(current.toString());
				current = null;
			}
		}
		if (current != null) {
			entries.add(current.toString());
		}
		return entries;
	}

	/** Key of a logical line, or null for a comment or blank line. */
	private static String keyOf(String entry) throws IOException {
		Properties props = new Properties();
		props.load(new StringReader(entry));
		return props.isEmpty() ? null : props.stringPropertyNames().iterator().next();
	}

	/** The key and value as Properties.store escapes them. */
	private static String entry(String key, String value) throws IOException {
		Properties props = new Properties();
		props.setProperty(key, value);
		StringWriter out = new StringWriter();
		props.store(out, null);
		String[] lines = out.toString().split("\\R");
		return lines[lines.length - 1];
	}

	private static void write(File file, List<String> entries) throws IOException {
		Files.write(file.toPath(), entries, StandardCharsets.ISO_8859_1);
	}
}
