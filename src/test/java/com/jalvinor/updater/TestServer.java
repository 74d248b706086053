/*
 * A local HTTPS server for the tests, whose handler looks up each request path in a map that tests
 * fill through file and list. A static block first makes a self-signed certificate and installs it
 * as the default for HttpsURLConnection, so the class must load before any request. file stores a
 * body and returns its JSON entry with an MD5, list wraps entries in the whole download list, and
 * launcherJar compiles a small main class into jar bytes. Closing an instance stops it listening.
 */
package com.jalvinor.updater;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

/**
 * The tests' update server on https://127.0.0.1: serves what is put in {@link #served}; /moved/X answers 302 to /X.
 * Its certificate, made by keytool in {@link #KEYSTORE}, is the only one that this JVM's HTTPS connections trust.
 */
class TestServer implements AutoCloseable {
	static final Path KEYSTORE;
	static final SSLContext TLS;
	static {
		try {
			KEYSTORE = Files.createTempDirectory(Path.of("target"), "test-server").resolve("server.p12");
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE.toString(),
					"-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
					.inheritIO().start().waitFor();
			KeyStore store = KeyStore.getInstance(KEYSTORE.toFile(), "changeit".toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "changeit".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The one self-signed key pair serves both as the server's identity and as the only
			// trusted certificate.
			trust.init(store);
			TLS = SSLContext.getInstance("TLS");
			TLS.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			// HttpsURLConnections opened later in this JVM use this context unless a test replaces
			// the default factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(TLS.getSocketFactory());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Request path to body; a concurrent map because handlers run on the server's thread while
	 * tests put entries.
	 */
	final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Every request path in arrival order, including redirects and 404s, for tests to compare and
	 * clear.
	 */
	final List<String> requested = new CopyOnWriteArrayList<>();
	final HttpsServer server;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port, which address reads back.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(TLS));
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requested.add(path);
			byte[] body = served.get(path);
			// A redirect takes precedence over any stored body: /moved/f/a.txt answers with
			// Location /f/a.txt, cutting the six characters of /moved.
			if (path.startsWith("/moved/")) {
				ex.getResponseHeaders().add("Location", path.substring(6));
				ex.sendResponseHeaders(302, -1);
			} else if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// A length of -1 in the other branches means no body; an empty stored array gives
				// 0 here, which the server takes as a chunked body of unknown length.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
	}

	String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves data at /f/path and returns its entry for the list, with a url through /moved when moved. */
	String file(String path, byte[] data, boolean moved) throws Exception {
		served.put("/f/" + path, data);
		// Lower-case hex digest; for a.txt with moved set, the url points at /moved/f/a.txt while
		// the bytes are stored at /f/a.txt.
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		return "{\"path\":\"" + path + "\",\"md5\":\"" + md5 + "\",\"url\":\"https://" + address() + (moved ? "/moved" : "") + "/f/" + path
				+ "\",\"size\":" + data.length + "}";
	}

	/** Serves at /list the JSON that UpdaterResponse reads; the launcher is launcher.jar with TestLauncher. */
	void list(int version, String updater, String files, String... args) {
		// The same updater entry stands for both jar and exe, and args one and two come out as
		// ["one","two"].
		served.put("/list", ("{\"updater\":{\"version\":" + version + ",\"jar\":" + updater + ",\"exe\":" + updater + "},\"files\":[" + files
				+ "],\"launcher\":{\"path\":\"launcher.jar\",\"mainClass\":\"TestLauncher\",\"args\":[\"" + String.join("\",\"", args) + "\"]}}")
				.getBytes(UTF_8));
	}

	/** A launcher jar, built in dir, whose main writes its args, joined by spaces, to the file named by the first. */
	static byte[] launcherJar(Path dir) throws IOException {
		Path source = dir.resolve("TestLauncher.java");
		Files.writeString(source, "public class TestLauncher { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), String.join(\" \", a)); } }");
		// Without -d the compiler writes TestLauncher.class next to the source, where it is read
		// back below; the jar gets no manifest, so its main class is known only from the list's
		// mainClass.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry("TestLauncher.class"));
			out.write(Files.readAllBytes(dir.resolve("TestLauncher.class")));
		}
		return jar.toByteArray();
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
