/*
 * Turns the text of a status page into listener counts, a bitrate and a song title. parse returns
 * a new object, or null when the page does not fit. empty() hands out one shared object whose
 * numbers are zero and whose title is empty.
 */
package com.mivorio.dev628657.app675029;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status a Shoutcast (v1) server gives on its 7.html page: a body of
 * currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * inside html and body tags. The song title is last and may hold commas of its own.
 */
final class ShoutcastInfo {
	/**
	 * Every empty() caller shares this object, so its package-visible fields must stay unchanged.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String songTitle = "";

	static ShoutcastInfo empty() { return EMPTY; }

	String getSourceName() { return songTitle; }

	/**
	 * Reads a 7.html page; null when the page does not hold the seven fields.
	 */
	static ShoutcastInfo parse(String html) {
		Matcher body = BODY.matcher(html);
		// The limit of 7 keeps all the rest in the title: 12,1,40,100,9,128,Song, Live splits into
		// six numbers and the title Song, Live. A page with no body match gives no fields.
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
