// Stand-in for the update server (launcher_updater.php and the hosts of the files it lists), on https://127.0.0.1.
// java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD stubs/UpdateServer.java
//   PORT FOLDER VERSION UPDATER_JAR LAUNCHER_PATH MAIN_CLASS [ARGS...]
// The list (any path but /files/ and /updater/) is made anew at each request from FOLDER's files and the given updater.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class UpdateServer {
	static String base;

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[1]), updater = Path.of(args[3]);
		base = "https://127.0.0.1:" + args[0];
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/files/", ex -> send(ex, Files.readAllBytes(folder.resolve(ex.getRequestURI().getPath().substring(7)))));
		server.createContext("/updater/", ex -> send(ex, Files.readAllBytes(updater)));
		server.createContext("/", ex -> {
			String files;
			try (Stream<Path> walk = Files.walk(folder)) {
				files = walk.filter(Files::isRegularFile).map(p -> file(folder.relativize(p).toString().replace('\\', '/'), p, "/files/"))
						.collect(Collectors.joining(","));
			}
			String listed = List.of(args).subList(6, args.length).stream().map(UpdateServer::quote).collect(Collectors.joining(","));
			String updaterFile = file(updater.getFileName().toString(), updater, "/updater/");
			send(ex, ("{\"updater\":{\"version\":" + Integer.parseInt(args[2]) + ",\"jar\":" + updaterFile + ",\"exe\":" + updaterFile
					+ "},\"files\":[" + files + "],\"launcher\":{\"path\":" + quote(args[4]) + ",\"mainClass\":" + quote(args[5])
					+ ",\"args\":[" + listed + "]}}").getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("UpdateServer: " + base + "/launcher_updater.php serves " + folder.toAbsolutePath());
	}

	static String file(String path, Path file, String prefix) {
		try {
			byte[] data = Files.readAllBytes(file);
			String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
			return "{\"path\":" + quote(path) + ",\"md5\":\"" + md5 + "\",\"url\":" + quote(base + prefix + path) + ",\"size\":" + data.length + "}";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, byte[] body) throws java.io.IOException {
		System.out.println("UpdateServer: " + ex.getRequestURI());
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
