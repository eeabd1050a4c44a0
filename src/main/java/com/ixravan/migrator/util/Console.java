package com.ixravan.migrator.util;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.Ansi.Color;

/**
 * Coloured output on System.out through jansi.
 */
public class Console {

	/** Print the text in the given colour, without a line end. */
	public static void print(String text, Color color) {
		System.out.print(Ansi.ansi().fg(color).a(text).reset());
		System.out.flush();
	}

	/** Print the text in the given colour and end the line. */
	public static void println(String text, Color color) {
		System.out.println(Ansi.ansi().fg(color).a(text).reset());
	}

	/** Print an empty line. */
	public static void println() {
		System.out.println();
	}
}
