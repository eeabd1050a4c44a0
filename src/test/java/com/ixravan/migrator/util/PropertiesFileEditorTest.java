/*
 * Tests PropertiesFileEditor's static read, set, remove, appendComment and appendMissing against
 * real files in a JUnit temporary directory, checking values read back and the exact lines left on
 * disk.
 */
package com.ixravan.migrator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesFileEditorTest {

	@TempDir
	File dir;

	File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	void readsWithPropertiesSemantics() throws Exception {
		// In the file, x\:y reads as x:y, a backslash-newline joins "one " to "two" with the
		// indent dropped, and "c\ d" is a key with a space; "a" appears only in a comment, so it
		// reads as null.
		File file = write("a.properties", "# a=comment\n  spaced : x\\:y\nlong=one \\\n    two\nc\\ d=e\\\\\n");
		assertEquals("x:y", PropertiesFileEditor.read(file, "spaced"));
		assertEquals("one two", PropertiesFileEditor.read(file, "long"));
		assertEquals("e\\", PropertiesFileEditor.read(file, "c d"));
		assertNull(PropertiesFileEditor.read(file, "a"));
	}

	@Test
	void setRemoveAndCommentKeepTheOtherLines() throws Exception {
		File file = write("a.properties", "# head\nx=1\nlong=a \\\n  b\ny=2\n");
		PropertiesFileEditor.set(file, "long", "new");
		PropertiesFileEditor.set(file, "z", "C:\\tmp");
		PropertiesFileEditor.remove(file, "x");
		PropertiesFileEditor.appendComment(file, "# tail");
		// Replacing "long" drops its continuation line too, and the new key z is appended with its
		// colon and backslash escaped.
		assertEquals(List.of("# head", "long=new", "y=2", "z=C\\:\\\\tmp", "# tail"), Files.readAllLines(file.toPath()));
		assertEquals("C:\\tmp", PropertiesFileEditor.read(file, "z"));
	}

	@Test
	void appendMissingAddsOnlyUndefinedKeysInOrder() throws Exception {
		File from = write("old.properties", "# old\nb=old\nurl=jdbc:x://h:1/d\na=1\nmulti=x \\\n  y\na=2\n");
		File to = write("new.properties", "b=new\n");
		// Key "a" is defined twice but listed once, keeping the last value; b already exists in
		// the target, so it is skipped.
		assertEquals(List.of("url", "a", "multi"), PropertiesFileEditor.appendMissing(from, to, "# header"));
		assertEquals(List.of("b=new", "# header", "url=jdbc:x://h:1/d", "a=2", "multi=x \\", "  y"), Files.readAllLines(to.toPath()));
		// Nothing is missing now, so neither the header nor any keys are appended again.
		assertEquals(List.of(), PropertiesFileEditor.appendMissing(from, to, "# header"));
		assertEquals(6, Files.readAllLines(to.toPath()).size());
	}
}
