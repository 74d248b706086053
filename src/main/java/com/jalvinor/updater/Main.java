/*
 * Runs the updater from a small borderless window: fetch a JSON manifest, replace its own file
 * when the manifest names another version, download each listed file whose MD5 differs from the
 * local copy, then start the launcher jar inside this JVM. main calls getConfig, isUpdateUpdater,
 * checkFiles, updateFiles and StartLauncher in that order. Each step relies on static state left
 * by an earlier one: updaterResponse from getConfig, and UpdateList, which checkFiles or
 * isUpdateUpdater fill and updateFiles downloads. All steps report through the one shared progress
 * bar, whose colour shows the phase and turns red on most failures, and store failures in
 * lastThrowable for the error dialog.
 */
package com.jalvinor.updater;

import com.eclipsesource.json.Json;
import com.twmacinta.util.MD5;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class Main extends JFrame {
	private static final long serialVersionUID = 6050243704896603246L;
	private static JPanel Logo = new LogoPanel();
	private static JProgressBar progress = new JProgressBar();
	
	/**
	 * Download queue; checkFiles and isUpdateUpdater clear it before refilling and updateFiles
	 * reads it, so it must be filled before updateFiles runs.
	 */
	private static List<CdnFile> UpdateList = new ArrayList<>();
	/**
	 * Holds only the latest failure, which main passes to the error dialog.
	 */
	public static Throwable lastThrowable;
	
	/**
	 * Null until getConfig succeeds; main checks it after both rounds of attempts, and every later
	 * step dereferences it.
	 */
	public static UpdaterResponse updaterResponse = null;

	/**
	 * A missing or unreadable icon is ignored and leaves this null, which the constructor checks
	 * before setting the window icon.
	 */
	public static BufferedImage FAVICON = null;
	static {
		try {
			FAVICON = ImageIO.read(Main.class.getResource("favicon.png"));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds a fixed 400 by 236 window with the logo filling it and a thin bar along the bottom;
	 * it is shown before main starts any network work, so the bar tracks the very first request.
	 */
	public Main() {
		setUndecorated(true);
		setTitle(UpdaterConfig.titleUpdater);
		setSize(400, 236);
		setLocationRelativeTo(null);
		setResizable(false);
		setBackground(Color.WHITE);

		if (FAVICON != null) {
			setIconImage(FAVICON);
		}

		progress.setForeground(Color.ORANGE);
		progress.setBackground(Color.WHITE);
		progress.setBorderPainted(true);
		progress.setPreferredSize(new Dimension(0, 8));
		// Zero maximum and value leave the bar empty until a step sets its own range.
		progress.setMaximum(0);
		progress.setMinimum(0);
		progress.setValue(0);
		
		add(Logo, BorderLayout.CENTER);
		// LogoPanel has no layout manager, so these bounds alone place the bar: y 228 plus height
		// 8 reaches the bottom of the 236 pixel window.
		progress.setBounds(0, 228, 400, 8);
		Logo.add(progress);
		setVisible(true);

		// Closing the window exits at once; the thread started first calls System.exit again after
		// 30 seconds if the process is still running.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				new Thread() {
					public void run() {
						try {
							Thread.sleep(30000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("FORCING EXIT!");
						System.exit(0);
					}
				}.start();
				System.exit(0);
			}
		});
	}

	/**
	 * Paints only the child components, not the frame's own background.
	 */
	public void paint(Graphics g) {
		super.paintComponents(g);
	}

	/**
	 * Creates the parent folders of a relative file path by trimming characters until the path
	 * ends with a slash, e.g. libs/a/b.jar becomes libs/a/ before mkdirs. Paths of one character
	 * or less are skipped; for a path with no slash the trimming runs past the start, the
	 * exception is swallowed and nothing is created, as also happens for null.
	 */
	private static void MKDir(String Path) {
		try {
			if (Path.length() > 1) {
				while (!Path.endsWith("/"))
					Path = Path.substring(0, Path.length() - 1);
				File f = Util.getFile(Path);
				f.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the launcher in this same JVM: a new URLClassLoader over the one jar in the launcher
	 * folder loads the manifest's main class, and its static main is invoked with the manifest
	 * args on the calling thread, so this call returns only when that main does. Any failure,
	 * including a missing class or an exception thrown out of the launcher's main, ends in the
	 * error dialog.
	 */
	public static void StartLauncher() {
		try {
			System.out.println("Running Launcher");
			File pathToJar = new File(Util.getWorkingDirectory(UpdaterConfig.launcherFolder), updaterResponse.launcher.file);
			List<String> params = new ArrayList<>();
			if (updaterResponse.launcher.args != null) {
				params = updaterResponse.launcher.args;
			}

			ArrayList<URL> urls = new ArrayList<>();
			urls.add(pathToJar.toURI().toURL());
			URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
			Class<?> start = loader.loadClass(updaterResponse.launcher.mainClass);
			Method main = start.getMethod("main", new Class[] { String[].class });
			main.invoke(null, new Object[] { params.toArray(new String[0]) });
		} catch (Throwable t) {
			t.printStackTrace();
			Error.load();
			Error.show("Black DragoN Updater Error", t);
		}
	}

	public static boolean trustAll = false;

	/**
	 * Downloads every queued file, with up to three attempts; each attempt resets the bar and
	 * fetches the whole queue again from the first file. Returns true once one attempt finishes; a
	 * failing attempt stores its exception, and after the first and second failures it waits i *
	 * 4848 ms, that is 0 ms and then 4848 ms, with no wait after the third.
	 */
	public static boolean updateFiles() {
		for (int i = 0; i < 3; i++) {
			try {
				progress.setForeground(Color.green);
				if (UpdateList.size() != 0) {
					progress.setValue(0);

					// Manifest sizes, not response lengths, set the bar's range, e.g. entries of
					// 1000 and 500 bytes give a maximum of 1500.
					int sumSize = 0;
					for (CdnFile cdnFile : UpdateList) {
						sumSize += cdnFile.size;
					}

					progress.setMaximum(sumSize);
				} else {
					// An empty queue shows a full bar, and the loop below does nothing.
					progress.setValue(1);
					progress.setMaximum(1);
				}

				for (CdnFile file : UpdateList) {
					MKDir(file.path);
					System.out.println("DOWNLOAD: " + file.path);
					HttpURLConnection urlconnection = null;
					URL currentUrl = new URL(file.url);
					// Only 301 and 302 are followed, at most three times; any other status pushes
					// the counter past the limit to leave the loop with the current connection.
					int redirectCount = 0;
					while (redirectCount < 3) {
						urlconnection = (HttpURLConnection) currentUrl.openConnection();
						if(trustAll && urlconnection instanceof HttpsURLConnection){
							TrustManager[] trustAllCerts = new TrustManager[] {
								    new X509TrustManager() {
								        public X509Certificate[] getAcceptedIssuers() {
								            return new X509Certificate[0];
								        }
								        public void checkClientTrusted(X509Certificate[] certs, String authType) {}
								        public void checkServerTrusted(X509Certificate[] certs, String authType) {}
								    }
								};
							final HostnameVerifier ALL_TRUSTING_HOSTNAME_VERIFIER = new HostnameVerifier(){
								public boolean verify(String hostname, SSLSession session) {
						            return true; 
						    }};
						    try {
						        SSLContext sc = SSLContext.getInstance("SSL"); 
						        sc.init(null, trustAllCerts, new java.security.SecureRandom());
						        ((HttpsURLConnection)urlconnection).setSSLSocketFactory(sc.getSocketFactory());
						        ((HttpsURLConnection)urlconnection).setHostnameVerifier(ALL_TRUSTING_HOSTNAME_VERIFIER);
						    } catch (GeneralSecurityException e) {
						    	e.printStackTrace();
						    }
						}
						urlconnection.setConnectTimeout(48000);
						urlconnection.setRequestProperty("Accept-Charset", "UTF-8");
						urlconnection.setRequestProperty("User-Agent", "Black DragoN Updater");
						switch (urlconnection.getResponseCode()) {
							case HttpURLConnection.HTTP_MOVED_PERM:
							case HttpURLConnection.HTTP_MOVED_TEMP:
								// The Location header may be relative, so it is resolved against
								// the current URL.
								currentUrl = new URL(currentUrl, urlconnection.getHeaderField("Location"));
								urlconnection.disconnect();
								redirectCount++;
								break;
							default:
								redirectCount = 999;
						}
					}

					// Streams the body to the local file in 64 KiB reads, adding each read's
					// length to the bar; the connection is disconnected even when copying fails.
					try (InputStream inputstream = urlconnection.getInputStream();
							FileOutputStream fos = new FileOutputStream(Util.getFile(file.path))) {
						byte[] buffer = new byte[65536];
						int bufferSize;
						while ((bufferSize = inputstream.read(buffer, 0, buffer.length)) != -1) {
							fos.write(buffer, 0, bufferSize);
							progress.setValue(progress.getValue() + bufferSize);
						}
					} finally {
						urlconnection.disconnect();
					}
				}

				progress.setForeground(Color.green);
				return true;
			} catch (javax.net.ssl.SSLHandshakeException sslhhe) {
				lastThrowable = sslhhe;
				sslhhe.printStackTrace();
			} catch (Exception e) {
				lastThrowable = e;
				progress.setForeground(Color.RED);
			}
			if (i != 2) {
				try {
					Thread.sleep(i * 4848);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Queues each manifest file whose server MD5 differs, case-insensitively, from the local
	 * file's; the bar counts checked files, e.g. 20 entries give a maximum of 20. Any exception,
	 * such as an entry without md5, stops the check and returns false with the cause stored.
	 */
	public static boolean checkFiles() {
		UpdateList.clear();
		try {
			List<CdnFile> fileArrayList = updaterResponse.files;

			progress.setValue(0);
			progress.setMaximum(fileArrayList.size());
			progress.setForeground(Color.ORANGE);

			for (CdnFile cdnFile : fileArrayList) {
				if (!cdnFile.md5.toLowerCase().equals(Util.getMd5(cdnFile.path).toLowerCase())) {
					UpdateList.add(cdnFile);
				}
				progress.setValue(progress.getValue() + 1);
			}
		} catch (Exception e) {
			lastThrowable = e;
			progress.setForeground(Color.RED);
			return false;
		}
		return true;
	}

	/**
	 * Fetches and parses the manifest in one try: the URL is the scheme picked by
	 * UpdaterConfig.https, then downloadList, then ?version= and the local version, e.g. version 1
	 * ends in ?version=1. Any throwable, including a manifest missing a required key, returns
	 * false and leaves updaterResponse as it was.
	 */
	public static boolean getConfig() {
		try {
			updaterResponse = new UpdaterResponse(Json.parse(Util.getHttpContent(((UpdaterConfig.https) ? "https://" : "http://") + UpdaterConfig.downloadList + "?version=" + UpdaterConfig.version, trustAll)).asObject());
			return true;
		} catch (javax.net.ssl.SSLHandshakeException sslhhe) {
			lastThrowable = sslhhe;
			sslhhe.printStackTrace();
		} catch (Throwable e) {
			lastThrowable = e;
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replaces the running updater file when the manifest reports a different version, and returns
	 * true when main must exit: after a replace and relaunch, or after an error dialog. Returns
	 * false when versions match, when the running file already has the manifest's MD5, or on an
	 * unexpected throwable, in which case main goes on to the normal file check.
	 */
	public static boolean isUpdateUpdater() {
		UpdateList.clear();
		try {
			if (UpdaterConfig.version == updaterResponse.updater.version) {
				return false;
			}

			File self = Util.getSelf();
			// The running file must exist and be a regular file; codes 24 and 48 report the
			// missing path and the directory.
			if (!self.exists()) {
				errorUpdate(24);
				return true;
			}

			if (self.isDirectory()) {
				errorUpdate(48);
				return true;
			}

			CdnFile cdnFile = null;

			// The download entry follows the running file's extension, .jar or .exe; any other
			// extension reports code 37.
			if (self.toString().toLowerCase().endsWith(".jar")) {
				cdnFile = updaterResponse.updater.jar;
			}

			if (self.toString().toLowerCase().endsWith(".exe")) {
				cdnFile = updaterResponse.updater.exe;
			}

			if(cdnFile == null){
				errorUpdate(37);
				return true;
			}

			if(cdnFile.md5.toLowerCase().equals(MD5.asHex(MD5.getHash(self)).toLowerCase())) {
				return false;
			}

			progress.setValue(0);
			progress.setMaximum(1);
			progress.setForeground(Color.ORANGE);

			// A copy already at the entry's path with the right MD5 is reused instead of queued;
			// updateFiles with an empty queue still returns true.
			if (!cdnFile.md5.toLowerCase().equals(Util.getMd5(cdnFile.path).toLowerCase())) {
				UpdateList.add(cdnFile);
			}
			progress.setValue(1);

			if (!updateFiles()) {
				errorUpdate(13);
				return true;
			}

			// Checked again after download, so a file whose MD5 differs never overwrites the
			// running one.
			if (!cdnFile.md5.toLowerCase().equals(Util.getMd5(cdnFile.path).toLowerCase())) {
				errorUpdate(4848);
				return true;
			}

			{
				// Classes are loaded before the loader that read the running file is closed, since
				// that file is overwritten next.
				ClassLoader classLoader = Main.class.getClassLoader();
				Util.loadAllClassesFromJar();
				if(classLoader instanceof Closeable){
					((Closeable)classLoader).close();
				}
			}
			
			File in = Util.getFile(cdnFile.path);
			
			InputStream is = null;
			OutputStream os = null;
		    try {
		        is = new FileInputStream(in);
		        // Overwrites the running file in place with 1 KiB copies; a copy failure reports
		        // code 96 and leaves the downloaded file where it was.
		        os = new FileOutputStream(self);
		        byte[] buffer = new byte[1024];
		        int length;
		        while ((length = is.read(buffer)) > 0) {
		            os.write(buffer, 0, length);
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		        errorUpdate(96);
		        return true;
		    } finally {
		        if (is != null) {
		            is.close();
		        }
		        if (os != null) {
		            os.close();
		        }
		    }
		    // The downloaded file is deleted only after a complete copy.
		    in.delete();
		    
			List<String> params = new ArrayList<>();
			// The new updater starts as a separate process using this JVM's java binary, and main
			// then ends this one.
			params.add(System.getProperty("java.home") + "/bin/java");
			params.add("-jar");
			params.add(self.toString());
		    
			ProcessBuilder pb = new ProcessBuilder(params);
		    pb.start();

		    return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Shows the error dialog for a numeric code: 13 (download failed) and 4848 (downloaded file
	 * fails the MD5 check) share one message, and every other code gets a message that also
	 * suggests moving the file elsewhere.
	 */
	public static void errorUpdate(int Num){
		switch (Num) {
			case 13:
			case 4848:
				JOptionPane.showMessageDialog(null, "Невозможно обновить запускатор лаунчера (Код ошибки: " + Num
						+ ")\nПопробуйте запустить еще раз или загрузить новую версию с сайта.",
						"Black DragoN Updater Error", JOptionPane.ERROR_MESSAGE);
				break;
			default:
				JOptionPane.showMessageDialog(null, "Невозможно обновить запускатор лаунчера (Код ошибки: " + Num
						+ ")\nПопробуйте переместить этот файл куда-нибудь в другое место и запустить еще раз или скачать новую версию с сайта.",
						"Black DragoN Updater Error", JOptionPane.ERROR_MESSAGE);
				break;
		}
	}

	/**
	 * Runs the whole update sequence on the main thread and stops at the first failing step with
	 * an error dialog.
	 */
	public static void main(String[] args) {
		// Makes the network connections opened afterwards use IPv4 sockets.
		System.setProperty("java.net.preferIPv4Stack", "true");
		new Main();

		try {
			{
				int i = 0;
				// Up to three attempts, waiting i * 4848 ms after a failure: 0 ms after the first,
				// 4848 ms after the second, none after the third.
				while (i < 3 && !getConfig()) {
					if (i != 2) {
						Thread.sleep(i * 4848);
					}
					i++;
				}
			}

			if(updaterResponse == null){
				// Попробуем ещё раз, тоже по защищённому протоколу
				UpdaterConfig.https = true;
				int i = 0;
				while (i < 3 && !getConfig()) {
					if (i != 2) {
						Thread.sleep(i * 4848);
					}
					i++;
				}
			}

			// When both rounds fail, the last stored failure is shown with a hint about the
			// connection.
			if(updaterResponse == null) {
				com.jalvinor.updater.Error.load();
				com.jalvinor.updater.Error.show("Black DragoN Updater Error", lastThrowable,
						"      Проверьте подключение к интернету. Если интернет работает хорошо, значит выключить антивирус и запустить лаунчер снова.");
				return;
			}

			// True means either the new updater was launched or an error was shown, so this
			// process exits with status -1 after a short pause.
			if(isUpdateUpdater()) {
				Thread.sleep(480);
				System.exit(-1);
				return;
			}

			// Must run before updateFiles, because it fills the queue that updateFiles downloads.
			if (!checkFiles()) {
				com.jalvinor.updater.Error.load();
				com.jalvinor.updater.Error.show("Black DragoN Updater Error", lastThrowable);
				return;
			}

			if (!updateFiles()) {
				com.jalvinor.updater.Error.load();
				com.jalvinor.updater.Error.show("Black DragoN Updater Error", lastThrowable);
				return;
			}

			StartLauncher();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
