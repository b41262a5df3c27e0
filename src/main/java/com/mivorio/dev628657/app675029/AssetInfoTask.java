/*
 * Reads an asset's tags with MediaMetadataRetriever on a background thread, then on the main
 * thread passes the resulting text to onLoaded, or the caught failure to onError. The retriever
 * and the descriptor are released whatever the outcome.
 */
package com.mivorio.dev628657.app675029;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track (title, artist, album, year) and hands them to the listener as
 * one text, a line per tag that is set.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String> implements TrackInfoTask {
	/**
	 * KEYS and LABELS pair up by index, so a new tag needs an entry in both at the same position.
	 */
	private static final int[] KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE,
			MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_YEAR };
	private static final String[] LABELS = { "Title", "Artist", "Album", "Year" };

	private final InfoLoadTask.InfoLoadListener listener;
	private Exception error;

	AssetInfoTask(InfoLoadTask.InfoLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor fd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the asset's bytes within the file that the descriptor
			// opens.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < KEYS.length; i++) {
				String value = retriever.extractMetadata(KEYS[i]);
				if (value != null && value.length() > 0) {
					// A newline goes only between lines: with only the title and the year set, the
					// text is "Title: X", a newline, then "Year: Y".
					text.append(text.length() > 0 ? "\n" : "").append(LABELS[i]).append(": ").append(value);
				}
			}
			// With no tag set this is an empty string, which still reaches onLoaded rather than
			// onError.
			return text.toString();
		} catch (RuntimeException e) {
			error = e;
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(String text) {
		if (text != null) {
			listener.onLoaded(text);
		}
		else {
			listener.onError(error, error.getMessage());
		}
	}
}
