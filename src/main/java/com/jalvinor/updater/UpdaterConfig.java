/*
 * Static settings read by Main; a non-null JALVINOR_DOWNLOAD_LIST environment variable replaces
 * the manifest location, which carries no scheme.
 */
package com.jalvinor.updater;

public class UpdaterConfig {
	public static int version = 1;
	public static String titleUpdater = "JalviNor Updater";
	public static boolean https = true;
	public static String downloadList = "launcher.bd-server.com/launcher_updater.php";
	public static String launcherFolder = "JalviNor";

	static {
		if (System.getenv("JALVINOR_DOWNLOAD_LIST") != null) {
			downloadList = System.getenv("JALVINOR_DOWNLOAD_LIST");
		}
	}
}
