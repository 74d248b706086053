/*
 * Runs the self-update end to end in separate JVMs: the built jar starts in a temp home whose list
 * offers a changed copy of it and a launcher. The test waits for the launcher's output file, then
 * expects the jar on disk to hold the offered bytes and no updater-new.jar in the working folder.
 */
package com.jalvinor.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar as its users do, against a server that offers a changed copy of it. */
class SelfUpdateIT {
	@TempDir
	Path home;

	@Test
	void updaterReplacesItsJarRestartsAndStartsTheLauncher() throws Exception {
		Path jar = home.resolve("updater.jar"), offered = home.resolve("offered.jar"), started = home.resolve("started");
		Path log = home.resolve("updater.log");
		Files.copy(Path.of("target/updater.jar"), jar);
		Files.copy(jar, offered);
		// Adding an entry through the zip file system changes the copy's bytes and MD5, so they
		// differ from the jar that is run.
		try (FileSystem zip = FileSystems.newFileSystem(offered)) {
			Files.writeString(zip.getPath("changed.txt"), "a newer updater");
		}
		try (TestServer server = new TestServer()) {
			server.list(2, server.file("updater-new.jar", Files.readAllBytes(offered), false),
					server.file("launcher.jar", TestServer.launcherJar(home), false), started.toString(), "two");
			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.toString());
			// Every JVM started with this environment reads JAVA_TOOL_OPTIONS, so child JVMs that
			// inherit it also get the temp home and trust the test certificate.
			builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home + " -Djavax.net.ssl.trustStore=" + TestServer.KEYSTORE
					+ " -Djavax.net.ssl.trustStorePassword=changeit");
			builder.environment().put("JALVINOR_DOWNLOAD_LIST", server.address() + "/list");
			Process updater = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
			try {
				// Polls up to 600 times 100 ms, about a minute, until the launcher has written
				// something.
				for (int i = 0; i < 600 && (!Files.exists(started) || Files.size(started) == 0); i++) {
					Thread.sleep(100);
				}
				// When the file never appeared, the log is compared instead, so the failure
				// message shows the updater's output.
				assertEquals(started + " two", Files.exists(started) ? Files.readString(started) : Files.readString(log));
				assertArrayEquals(Files.readAllBytes(offered), Files.readAllBytes(jar));
				assertFalse(Files.exists(home.resolve(".JalviNor/updater-new.jar")));
			} finally {
				updater.destroyForcibly();
				// destroyForcibly covers only the first process, so any process whose command line
				// names the jar is killed too.
				ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(jar.toString()))
						.forEach(ProcessHandle::destroyForcibly);
			}
		}
	}
}
