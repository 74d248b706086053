/*
 * Parses the updater manifest into three parts: the updater's version with its jar and exe
 * entries, the list of files to keep in sync, and the launcher to start. A missing updater, files
 * or launcher key, or a missing args array, makes the constructor throw, which getConfig treats as
 * a failed fetch.
 */
package com.jalvinor.updater;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class UpdaterResponse {
	public Updater updater;
	public List<CdnFile> files;
	public Launcher launcher;
	
	public UpdaterResponse(JsonObject json){
		updater = new Updater(json.get("updater").asObject());
		files = readFilesList(json.get("files").asArray());
		launcher = new Launcher(json.get("launcher").asObject());
	}

	private static List<CdnFile> readFilesList(JsonArray arr) {
		List<CdnFile> files = new ArrayList<>();
		// Entries that are not objects are skipped rather than failing the parse.
		for (JsonValue val: arr) {
			if(val.isObject()) {
				files.add(new CdnFile(val.asObject()));
			}
		}
		return files;
	}

	private static List<String> readArgsList(JsonArray arr) {
		List<String> args = new ArrayList<>();
		for (JsonValue val: arr) {
			if(val.isString()) {
				args.add(val.asString());
			}
		}
		return args;
	}

	public static class Launcher {
		public String file;
		public String mainClass;
		public List<String> args;

		public Launcher(JsonObject json){
			this.file = json.getString("path", null);
			this.mainClass = json.getString("mainClass", null);
			this.args = readArgsList(json.get("args").asArray());
		}
	}

	public static class Updater {
		public int version;
		public CdnFile jar;
		public CdnFile exe;

		public Updater(JsonObject json){
			// An absent version falls back to the local one, so isUpdateUpdater skips self-update.
			this.version = json.getInt("version", UpdaterConfig.version);
			this.jar = new CdnFile(json.get("jar").asObject());
			this.exe = new CdnFile(json.get("exe").asObject());
		}
	}
}
