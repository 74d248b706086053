/*
 * Helpers for the updater's files and network: a per-user working folder, paths confined to it,
 * MD5 digests of files there, a GET whose body comes back as UTF-8 text, and the location of the
 * running code. getFile and getMd5 go through getWorkingDirectory, so each call resolves that
 * folder again and creates it when absent.
 */
package com.jalvinor.updater;

import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Util {

	public static File getWorkingDirectory(String name) {
		String appData = System.getenv("APPDATA");
		File base = new File(System.getProperty("user.home", "."));
		// Only on Windows with APPDATA set does the folder move there; elsewhere it sits under
		// user.home, or under the current directory when that property is unset.
		if (System.getProperty("os.name").toLowerCase().startsWith("win") && appData != null) {
			base = new File(appData);
		}
		File dir = new File(base, "." + name);
		dir.mkdirs();
		return dir;
	}

	public static File getFile(String path) throws IOException {
		File dir = getWorkingDirectory(UpdaterConfig.launcherFolder);
		File file = new File(dir, path);
		// Normalizing removes ../ segments, so a path such as ../x.txt resolves beside the working
		// folder, fails this prefix check and is refused.
		if (!file.toPath().normalize().startsWith(dir.toPath().normalize())) {
			throw new IOException("Файл вне рабочей папки: " + path);
		}
		return file;
	}

	public static String getMd5(String path) {
		try {
			return MD5.asHex(MD5.getHash(getFile(path)));
		} catch (IOException e) {
			return "";
		}
	}

	// Certificates are always checked; trustAll is not acted on.
	public static String getHttpContent(String url, boolean trustAll) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	public static File getSelf() throws URISyntaxException {
		return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	public static void loadAllClassesFromJar() throws IOException, URISyntaxException {
		try (JarFile jar = new JarFile(getSelf())) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				String name = entry.getName();
				if (name.endsWith(".class")) {
					try {
						// Strips the six-character .class suffix and turns slashes into dots,
						// loading without running static initializers; a class that fails to load
						// is skipped.
						Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Main.class.getClassLoader());
					} catch (Throwable ignored) {
					}
				}
			}
		}
	}
}
