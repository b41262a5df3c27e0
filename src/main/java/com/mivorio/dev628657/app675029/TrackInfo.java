/*
 * Plain holder of three tag strings; any tag left unset stays null.
 */
package com.mivorio.dev628657.app675029;

/**
 * The tags of a track.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
