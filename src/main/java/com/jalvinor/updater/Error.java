/*
 * Shows an error report in its own window: load switches Swing to the platform look and feel, and
 * show fills a read-only text area with an optional hint, a blank line, then the stack trace.
 */
package com.jalvinor.updater;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class Error {

	public static void load() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignored) {
		}
	}

	public static void show(String title, Throwable t) {
		show(title, t, null);
	}

	public static void show(String title, Throwable t, String hint) {
		StringWriter text = new StringWriter();
		if (hint != null) {
			text.write(hint + "\n\n");
		}
		if (t != null) {
			t.printStackTrace(new PrintWriter(text));
		}
		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);

		JFrame frame = new JFrame(title);
		// Closing any such window ends the whole JVM, along with every other window still open.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JScrollPane(area));
		frame.setSize(640, 360);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
