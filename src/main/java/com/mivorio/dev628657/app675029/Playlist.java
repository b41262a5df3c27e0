/*
 * Holds a podcast's tracks with the current position, repeat, shuffle and playback state, and
 * moves the position for previous and next requests. PlaylistBuilder makes a playlist from
 * parallel string arrays, by default the app's track resources, and PlaylistStore turns a playlist
 * into JSON and back: the store's constructor or load fills its JSON, and the Playlist constructor
 * then reads from that store. New playlists take their repeat and shuffle modes from static
 * defaults that initDefaults resets.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a podcast with the current track, the repeat and shuffle modes and the playback
 * state that the screens and AudioService share.
 */
public class Playlist {
	public enum PlaylistType {
		MANUAL
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL is a next request of the user; AUTOMATIC is the end of a track, which follows the
	 * repeat mode.
	 */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * Read when each Playlist or builder is created, so a change affects only later ones.
	 */
	private static RepeatMode defaultRepeatMode = RepeatMode.OFF;
	private static ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
	private static final Random random = new Random();

	String id;
	String title;
	String name;
	String className;
	PlaylistType type = PlaylistType.MANUAL;
	String source;
	String folder;
	int sortOrder;
	String detailClassName;
	PlaySource playSource;
	String album;
	String artist;
	String year;
	/**
	 * When the tracks were expanded; a saved playlist keeps it, so its age counts from there.
	 */
	long timestamp;
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	ShuffleMode shuffleMode = defaultShuffleMode;
	RepeatMode repeatMode = defaultRepeatMode;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex and the move methods keep it either -1 or a valid
	 * index into tracks.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Builds the playlist that a store has read.
	 */
	public Playlist(PlaylistStore store, Context context) {
		// store.json must be set, by load or by the store's constructor; fields missing from it
		// come back as null, and since org.json's put drops a null value, null fields survive a
		// save and reload as null.
		JSONObject json = store.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		name = json.optString("name", null);
		className = json.optString("className", null);
		source = json.optString("source", null);
		folder = json.optString("folder", null);
		detailClassName = json.optString("detailClassName", null);
		album = json.optString("album", null);
		artist = json.optString("artist", null);
		year = json.optString("year", null);
		String mode = json.optString("playSource", null);
		// An unknown name makes valueOf throw IllegalArgumentException.
		playSource = mode != null ? PlaySource.valueOf(mode) : null;
		timestamp = store.timestamp;
		JSONArray items = json.optJSONArray("tracks");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject t = items.optJSONObject(i);
			// A track saved without a type is read as REMOTE.
			AudioItem item = new AudioItem(AudioItem.ItemKind.valueOf(t.optString("type", "REMOTE")),
					t.optString("uri", null), t.optString("title", null));
			item.description = t.optString("description", null);
			item.album = t.optString("album", null);
			item.artist = t.optString("artist", null);
			item.date = t.optString("date", null);
			// A missing duration becomes 0.
			item.duration = t.optInt("duration", 0);
			tracks.add(item);
		}
	}

	/**
	 * Resets the modes that new playlists start with.
	 */
	static void initDefaults() {
		defaultRepeatMode = RepeatMode.OFF;
		defaultShuffleMode = ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A playlist is expandable when the app ships track arrays for it, so the playlist manager
	 * builds it.
	 */
	static boolean isExpandable(Context context) {
		// Only the file array is checked; the title, description and type arrays are read later by
		// fromResources.
		return context.getResources().getStringArray(R.array.Podcast26426_track_files).length > 0;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getTrackAt(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getTrackAt(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(String uri) {
		for (int i = 0; uri != null && i < tracks.size(); i++) {
			if (uri.equals(tracks.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, such as 5 in a three-track list, clears the position to -1 rather
		// than throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when no track is selected.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getTrackAt(currentIndex);
	}

	/**
	 * The same playlist: the same id, whatever its tracks or state.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids count as the same.
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * Moves to the track before the current one; from the first track it stays there unless all
	 * tracks repeat.
	 * @return true if the current track changed.
	 */
	public boolean moveToPrevious() {
		if (tracks.isEmpty()) {
			return false;
		}
		// From -1 the index becomes -2 and also falls to the first or last track.
		int index = currentIndex - 1;
		if (index < 0) {
			// With three tracks at index 0: ALL_TRACKS moves to 2; otherwise the index stays 0 and
			// the result is false.
			index = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
		}
		boolean moved = index != currentIndex;
		currentIndex = index;
		return moved;
	}

	/**
	 * Moves to the next track. At a track's end (AUTOMATIC) one-track repeat keeps the track, and
	 * after the last track only all-tracks repeat goes on, from the first. A manual move past the
	 * last track stays there unless all tracks repeat.
	 * @return true if there is a track to play next.
	 */
	public boolean moveToNext(AdvanceMode mode) {
		if (tracks.isEmpty()) {
			return false;
		}
		// The current track is replayed without moving; a manual next ignores ONE_TRACK, and with
		// no current track this falls through to a normal move.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int index;
		// Shuffle redraws until the pick differs from the current index, so with two tracks and
		// one current it picks the other; a drawn index is never past the end, so shuffle never
		// stops after the last track.
		if (shuffleMode == ShuffleMode.SHUFFLE && tracks.size() > 1) {
			do {
				index = random.nextInt(tracks.size());
			} while (index == currentIndex);
		}
		else {
			// From -1 the first move lands on index 0.
			index = currentIndex + 1;
		}
		if (index >= tracks.size()) {
			// Returning false here leaves currentIndex on the last track.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Builds playlists: a template from the caller's settings, or one expanded from track arrays.
	 */
	public static class PlaylistBuilder {
		public enum State {
			IDLE,
			RUNNING,
			STOPPED,
			DONE,
			CANCELLED
		}

		/**
		 * volatile so that a cancel from another thread is seen by the running withTracks loop.
		 */
		volatile State state = State.IDLE;
		private Context context;
		private String id;
		private String title;
		private List<AudioItem> tracks = new ArrayList<AudioItem>();
		private long timestamp;
		String sourcePath;
		PlaylistType type = PlaylistType.MANUAL;
		ShuffleMode shuffleMode = defaultShuffleMode;
		RepeatMode repeatMode = defaultRepeatMode;
		String detailClassName;
		PlaySource playSource;
		String album;
		String artist;
		String year;

		public PlaylistBuilder(Context context) {
			this.context = context;
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Takes the tracks from the app's podcast arrays.
		 */
		public PlaylistBuilder fromResources(Context context) {
			android.content.res.Resources res = context.getResources();
			return withTracks(res.getStringArray(R.array.Podcast26426_track_files),
					res.getStringArray(R.array.Podcast26426_track_titles),
					res.getStringArray(R.array.Podcast26426_track_descriptions),
					res.getStringArray(R.array.Podcast26426_track_types));
		}

		/**
		 * One track per file, with the title, description and ItemKind name at the same index. A
		 * description may start with the episode's length in seconds and its date, each followed
		 * by '|': "1834|Tue, 03 Nov 2026 08:00:00 GMT|Text". Without files, or without a title for
		 * each file, the builder builds nothing.
		 */
		public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Starting a new expansion discards the tracks of an earlier one.
			state = State.RUNNING;
			tracks.clear();
			if (files == null || files.length == 0 || titles == null || titles.length != files.length) {
				// A null list makes the loop do nothing and build return null; the state still
				// ends DONE.
				tracks = null;
			}
			for (int i = 0; tracks != null && i < files.length && state == State.RUNNING; i++) {
				// A missing or empty type gives an item with a null kind.
				String kind = trackTypes != null && i < trackTypes.length ? trackTypes[i] : null;
				AudioItem item = new AudioItem(kind != null && kind.length() > 0 ? AudioItem.ItemKind.valueOf(kind) : null,
						files[i], titles[i]);
				String description = descriptions != null && i < descriptions.length ? descriptions[i] : null;
				// At most three parts: "1834|D|Intro|more" gives duration 1834, date D and text
				// "Intro|more"; with fewer than two '|' the whole string stays the description.
				String[] parts = description != null ? description.split("\\|", 3) : new String[0];
				if (parts.length == 3) {
					// A non-numeric first part throws NumberFormatException out of withTracks.
					item.duration = Integer.parseInt(parts[0].trim());
					item.date = parts[1].trim();
					description = parts[2];
				}
				item.description = description;
				tracks.add(item);
			}
			// The expansion time is stamped even when nothing was built.
			timestamp = System.currentTimeMillis();
			// A cancel during the loop stays CANCELLED rather than being overwritten.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * @return the playlist, or null when the tracks could not be expanded.
		 */
		public Playlist build() {
			// Null only after withTracks rejected its input; a builder never given tracks builds
			// an empty playlist.
			if (tracks == null) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Without an id, the source path becomes the id.
			playlist.id = id != null ? id : sourcePath;
			playlist.title = title;
			playlist.source = sourcePath;
			if (sourcePath != null) {
				int slash = sourcePath.lastIndexOf('/');
				// For "casts/show.json" the folder is "casts" and the name "show.json"; without a
				// slash, or with only a leading one, the folder is null and the name is the rest.
				playlist.folder = slash > 0 ? sourcePath.substring(0, slash) : null;
				playlist.name = sourcePath.substring(slash + 1);
			}
			playlist.className = detailClassName;
			playlist.detailClassName = detailClassName;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.playSource = playSource;
			playlist.album = album;
			playlist.artist = artist;
			playlist.year = year;
			// A builder that never ran withTracks stamps the build time instead.
			playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
			// The playlist shares the builder's AudioItem objects rather than copies.
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON, with the time its tracks were expanded.
	 */
	public static class PlaylistStore {
		public enum State {
			IDLE,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			ERROR,
			CANCELLED
		}

		volatile State state = State.IDLE;
		long timestamp;
		private JSONObject json;

		public PlaylistStore() {
		}

		/**
		 * Every field goes into the JSON, including the timestamp that load requires back; each
		 * track's type is written by name so that the reader's valueOf can restore it.
		 */
		public PlaylistStore(Playlist playlist) {
			try {
				json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("name", playlist.name);
				json.put("className", playlist.className);
				json.put("source", playlist.source);
				json.put("folder", playlist.folder);
				json.put("detailClassName", playlist.detailClassName);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("year", playlist.year);
				json.put("playSource", playlist.playSource != null ? playlist.playSource.name() : null);
				json.put("timestamp", playlist.timestamp);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject t = new JSONObject();
					t.put("type", item.type.name());
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("album", item.album);
					t.put("artist", item.artist);
					t.put("date", item.date);
					t.put("duration", item.duration);
					items.put(t);
				}
				json.put("tracks", items);
				timestamp = playlist.timestamp;
			} catch (JSONException e) {
				// JSONException is rethrown unchecked so the constructor declares none.
				throw new IllegalArgumentException(e);
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app's private file; a missing file throws FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// Another thread moving state away from LOADING stops the read; load then returns
				// early and json keeps its previous value.
				while ((count = in.read(buffer)) != -1 && state == State.LOADING) {
					bytes.write(buffer, 0, count);
				}
				if (state != State.LOADING) {
					return;
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp fails here and is reported like malformed JSON.
				timestamp = json.getLong("timestamp");
				state = State.LOADED;
			} catch (JSONException e) {
				state = State.ERROR;
				// The state becomes ERROR and the JSONException is kept as the IOException's
				// cause.
				throw new IOException("Invalid playlist file " + filename, e);
			} finally {
				// The file is closed on every path, including the early return.
				in.close();
			}
		}

		public void write(DataOutputStream out) throws IOException {
			// Writes the bare UTF-8 JSON text with no length or terminator, so a reader must take
			// the whole stream; json must first be set by load or by the store's Playlist
			// constructor.
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
