/*
 * Tests that call Main's static steps in-process against one shared TestServer, with user.home
 * pointed at a temp folder so the working folder lands inside it. Main keeps the parsed list and
 * the last error in static fields, so the tests that use Main call getConfig right after listing,
 * and the later steps act on that response.
 */
package com.jalvinor.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
	@TempDir
	static Path home;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Set before any working folder is resolved, so it is built under the temp home except on
		// Windows with APPDATA set.
		System.setProperty("user.home", home.toString());
		server = new TestServer();
		UpdaterConfig.downloadList = server.address() + "/list";
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	static Path work() {
		return Util.getWorkingDirectory(UpdaterConfig.launcherFolder).toPath();
	}

	@Test
	void getConfigReadsTheListOverHttpsOrFailsWithAnUntrustedCertificateOrNothingListening() throws Exception {
		server.list(1, "{}", server.file("a.txt", new byte[] { 1 }, false) + "," + server.file("b.txt", new byte[] { 2 }, false), "one", "two");
		assertTrue(Main.getConfig());
		assertEquals(2, Main.updaterResponse.files.size());
		assertEquals("TestLauncher", Main.updaterResponse.launcher.mainClass);
		assertEquals(List.of("one", "two"), Main.updaterResponse.launcher.args);

		// The JVM's default factory does not trust the test certificate, so the handshake fails;
		// finally restores the test context for later tests.
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		try {
			assertFalse(Main.getConfig());
			assertFalse(Main.getConfig(), "a failed handshake must not turn certificate checks off");
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(TestServer.TLS.getSocketFactory());
		}

		String listening = UpdaterConfig.downloadList;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the request is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			UpdaterConfig.downloadList = "127.0.0.1:" + closed.getLocalPort() + "/list";
		}
		// Cleared so that the assertion proves this failed call set it.
		Main.lastThrowable = null;
		try {
			assertFalse(Main.getConfig());
			assertNotNull(Main.lastThrowable);
		} finally {
			UpdaterConfig.downloadList = listening;
		}
	}

	@Test
	void checkFilesAndUpdateFilesFetchOnlyWhatDiffers() throws Exception {
		byte[] same = "same".getBytes(UTF_8), fresh = "fresh".getBytes(UTF_8), changed = "changed".getBytes(UTF_8);
		Files.write(work().resolve("same.txt"), same);
		Files.write(work().resolve("changed.txt"), "old".getBytes(UTF_8));
		// same.txt already matches, changed.txt differs, and sub/fresh.txt is missing and listed
		// through /moved.
		server.list(1, "{}", server.file("same.txt", same, false) + "," + server.file("sub/fresh.txt", fresh, true) + ","
				+ server.file("changed.txt", changed, false), "x");
		assertTrue(Main.getConfig());
		// Cleared after getConfig so that the list request is not counted.
		server.requested.clear();
		assertTrue(Main.checkFiles());
		assertTrue(Main.updateFiles());
		// Only the two differing files are fetched, in list order, the moved one as a redirect
		// followed by its target.
		assertEquals(List.of("/moved/f/sub/fresh.txt", "/f/sub/fresh.txt", "/f/changed.txt"), server.requested);
		assertArrayEquals(fresh, Files.readAllBytes(work().resolve("sub/fresh.txt")));
		assertArrayEquals(changed, Files.readAllBytes(work().resolve("changed.txt")));

		// ../outside.txt lies outside the working folder, so updateFiles reports false and nothing
		// lands in the temp home.
		server.list(1, "{}", server.file("../outside.txt", fresh, false), "x");
		assertTrue(Main.getConfig());
		assertTrue(Main.checkFiles());
		assertFalse(Main.updateFiles());
		assertFalse(Files.exists(home.resolve("outside.txt")));
	}

	@Test
	void startLauncherCallsTheListedMainWithTheListedArgs() throws Exception {
		Path started = home.resolve("started");
		Files.write(work().resolve("launcher.jar"), TestServer.launcherJar(home));
		server.list(1, "{}", "", started.toString(), "two");
		assertTrue(Main.getConfig());
		// The file is read straight after the call, so the listed main must have run by the time
		// StartLauncher returns.
		Main.StartLauncher();
		assertEquals(started + " two", Files.readString(started));
	}

	@Test
	void errorWindowShowsTitleHintAndTraceAlsoWithoutThrowable() {
		// Needs a display: in headless mode creating a JFrame throws HeadlessException.
		Error.load();
		Error.show("Error one", new IllegalStateException("broken list"), "check the network");
		Error.show("Error two", null);
		String one = text("Error one");
		assertTrue(one.startsWith("check the network"), one);
		assertTrue(one.contains("IllegalStateException: broken list\n\tat com.jalvinor.updater.UpdaterTest"), one);
		assertEquals("", text("Error two"));
	}

	static String text(String title) {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame.getTitle().equals(title)) {
				// dispose sends no window-closing event, so the frame's EXIT_ON_CLOSE does not end
				// the test JVM.
				frame.dispose();
				// The frame's first content component is the JScrollPane that show added, and its
				// viewport holds the text area; null is returned below when no visible frame has
				// the title.
				return ((JTextArea) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(0)).getViewport().getView()).getText();
			}
		}
		return null;
	}
}
