package com.mivorio.dev628657.app675029;

// SKELETON: filled by the track-info work (issue 6).
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	static ShoutcastInfo empty() { return EMPTY; }

	String getSourceName() { return ""; }
}
