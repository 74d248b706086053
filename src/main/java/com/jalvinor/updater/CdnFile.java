/*
 * Holds one downloadable manifest entry; an absent string key becomes null and an absent size
 * becomes 0.
 */
package com.jalvinor.updater;

import com.eclipsesource.json.JsonObject;

public class CdnFile {
	public final String path;
	public final String md5;
	public final String url;
	public final int size;

	public CdnFile(JsonObject json) {
		this.path = json.getString("path", null);
		this.md5 = json.getString("md5", null);
		this.url = json.getString("url", null);
		this.size = json.getInt("size", 0);
	}
}
