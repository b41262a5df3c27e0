/*
 * Tests playback: AudioService driven by service intents and by the list screen's buttons, its
 * repeat modes, cached and streamed sources and errors, the operations ManagedMediaPlayer allows
 * in each state, and SoundboardService's actions. Playback time moves only when the main looper's
 * clock is advanced through idleFor. Each intent sent with send is followed by host.run before
 * anything is checked. Broadcasts are not caught as they happen; last scans everything the
 * application has sent so far.
 */
package com.mivorio.dev628657.app675029;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static com.mivorio.dev628657.app675029.AudioService.PlaybackState.*;
import static com.mivorio.dev628657.app675029.ManagedMediaPlayer.Operation.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String URL = "https://sounds.mivorio.example/ding.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Track addresses read from resources; the tests use indices 0, 1 and 2.
	 */
	private final String[] uris = app.getResources().getStringArray(R.array.Podcast26426_track_files);
	private final AppHost host = new AppHost();

	@Before
	public void mediaInfo() {
		// Every source gets a 10000 ms duration. uris[1] is then registered again with 65000 ms,
		// and that later entry is the one the seek bar maximum shows.
		for (String uri : new String[] { uris[0], uris[1], uris[2], URL }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[1]), new ShadowMediaPlayer.MediaInfo(65000, 0));
	}

	/**
	 * Advancing the looper clock is what moves the shadow players' positions and fires completion.
	 */
	private static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Extra names get the shared extra prefix. An Integer value is put as an int, any other value
	 * is cast to String, and a null extra sends the bare action.
	 */
	private void send(Class<?> cls, String action, String extra, Object value) {
		Intent intent = new Intent(action, null, app, cls);
		if (extra != null) {
			if (value instanceof Integer) {
				intent.putExtra("com.mivorio.dev628657.app675029.extra." + extra, (Integer) value);
			} else {
				intent.putExtra("com.mivorio.dev628657.app675029.extra." + extra, (String) value);
			}
		}
		app.startService(intent);
		host.run();
	}

	private void click(Podcast26426 activity, int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	/**
	 * Keeps the last matching broadcast, so repeated broadcasts yield the newest; returns null
	 * when none was sent.
	 */
	private Intent last(String broadcast) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.mivorio.dev628657.app675029.broadcast." + broadcast)) {
				last = i;
			}
		}
		return last;
	}

	/**
	 * Builds a new playlist on every call, so a repeat mode set in one pass of a loop does not
	 * carry into the next.
	 */
	private Playlist playlist() {
		return new Playlist.PlaylistBuilder("pl", "Podcast").fromResources(app).build();
	}

	@Test
	public void listPlaysTheSecondEpisodeAndItsControlsWork() {
		Podcast26426 activity = Robolectric.buildActivity(Podcast26426.class).setup().get();
		host.run();
		RoboMenuItem play = new RoboMenuItem(1);
		play.setGroupId(0x0f);
		// Item id 1 selects the second row, as the uri check below confirms.
		activity.onContextItemSelected(play);
		host.run();
		AudioService service = host.service(AudioService.class);
		assertEquals(Playing, service.getState());
		Intent state = last("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra("com.mivorio.dev628657.app675029.extra.STATE"));
		AudioItem item = state.getParcelableExtra("com.mivorio.dev628657.app675029.extra.CURRENT_ITEM");
		assertEquals(uris[1], item.uri);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(1000, 2000);
		list.layout(0, 0, 1000, 2000);
		// The row exists only after the layout above.
		ImageView marker = (ImageView) list.getChildAt(1).findViewById(R.id.play_marker);
		assertEquals(View.VISIBLE, marker.getVisibility());
		assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
		// After 3000 ms of looper time the clock reads 0:03, and the bar shows 3000 / 1000 = 3 s
		// against the 65000 ms duration of uris[1].
		idleFor(3000);
		assertEquals("0:03", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals("3 s of 65000", bar.getProgress() / 1000 + " s of " + bar.getMax());

		click(activity, R.id.pause);
		assertEquals(Paused, service.getState());
		click(activity, R.id.play);
		assertEquals(Playing, service.getState());
		// Resuming keeps the position reached before the pause, so it is at least 3000.
		assertTrue(service.getPosition() >= 3000);
		click(activity, R.id.next);
		// Next moves from index 1 to index 2.
		assertEquals(2, service.trackIndex);
		// The track left behind is stopped: its label blanks and Download and play, Download and
		// Stream are offered again.
		list.measure(1000, 2000);
		list.layout(0, 0, 1000, 2000);
		assertEquals("", StartTest.text(list.getChildAt(1), R.id.status));
		assertEquals("Streaming", StartTest.text(list.getChildAt(2), R.id.status));
		assertEquals("[11, 12, 14, 4]", DownloadTest.menuGroups(activity, 1).toString());
		click(activity, R.id.prev);
		assertEquals(1, service.trackIndex);
		assertEquals(Playing, service.getState());
		click(activity, R.id.stop);
		assertEquals(Stopped, service.getState());
		// A stopped service reports a position of -1.
		assertEquals(-1, service.getPosition());

		// The repeat indicator cycles from the playlist's mode: off, one track, all tracks.
		click(activity, R.id.indicator_repeat);
		click(activity, R.id.indicator_repeat);
		// Starting from OFF, the two clicks give ONE_TRACK and then ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		AudioService service = host.service(AudioService.class);
		// The three arrays line up by mode: OFF stops on index 2, ONE_TRACK replays index 2, and
		// ALL_TRACKS wraps to index 0.
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS };
		AudioService.PlaybackState[] states = { Stopped, Playing, Playing };
		int[] next = { 2, 2, 0 };
		for (int m = 0; m < modes.length; m++) {
			Playlist playlist = playlist();
			playlist.repeatMode = modes[m];
			service.setPlaylist(playlist);
			send(AudioService.class, service.getPlayAction(), "TRACK_INDEX", 2);
			// At 8000 ms the 10000 ms last track is still playing; 3000 ms more passes its end, so
			// completion has been handled by the next check.
			idleFor(8000);
			assertEquals(Playing, service.getState());
			idleFor(3000);
			assertEquals(modes[m].name(), states[m], service.getState());
			assertEquals(modes[m].name(), next[m], service.trackIndex);
			// The playlist object records the state as well.
			assertEquals(states[m], playlist.playbackState);
			// Stopping resets the service before the next mode is tried.
			service.stopPlayback();
		}
	}

	@Test
	public void playsTheCachedFileStreamsTheRestAndReportsErrors() throws Exception {
		// An empty file at the cache path of uris[0], with media info registered for that path, is
		// enough for the service to pick the local file over the stream.
		File cached = new File(new AudioCacheMap().getFilePath(uris[0]));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Preparing uris[2] will fail with this IOException, whose message the ERROR broadcast
		// must carry.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uris[2]), new IOException("unreachable"));
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(playlist());
		send(AudioService.class, service.getPlayAction(), "TRACK_INDEX", 0);
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(service.player).getDataSource());
		assertTrue(service.isLocalPlayback() && !service.isStreaming());
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The cache reports PLAYING for a local file and STREAMING for a streamed one.
		assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(uris[0]));
		send(AudioService.class, service.getPlayAction(), "TRACK_INDEX", 1);
		assertTrue(service.isStreaming() && !service.isLocalPlayback());
		assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(uris[1]));
		service.seekTo(4000);
		// The seek position is mirrored into the cache item's progress.
		assertEquals(4000, cache.getProgress(uris[1]));
		send(AudioService.class, service.getPlayAction(), "TRACK_INDEX", 2);
		// After the failed prepare the service ends up Stopped.
		assertEquals(Stopped, service.getState());
		assertEquals("unreachable", last("ERROR").getStringExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE"));
	}

	@Test
	public void eachStateAllowsItsOperations() throws Exception {
		ManagedMediaPlayer player = new ManagedMediaPlayer();
		// Of these operations, a fresh player allows only setting a data source.
		assertTrue(player.canPerform(SET_DATA_SOURCE));
		assertFalse(player.canPerform(PREPARE) || player.canPerform(START) || player.canPerform(SEEK_TO));
		player.setDataSource(uris[0]);
		assertTrue(player.canPerform(PREPARE));
		assertFalse(player.canPerform(SET_DATA_SOURCE) || player.canPerform(START) || player.canPerform(STOP));
		// While prepareAsync is pending, none of the checked operations is allowed; host.idle lets
		// preparation complete.
		player.prepareAsync();
		assertFalse(player.canPerform(START) || player.canPerform(PREPARE) || player.canPerform(SEEK_TO));
		host.idle();
		assertTrue(player.canPerform(START) && player.canPerform(SEEK_TO) && player.canPerform(STOP));
		// PAUSE becomes allowed only once the player has started.
		assertFalse(player.canPerform(PAUSE));
		player.start();
		assertTrue(player.canPerform(PAUSE));
		player.stop();
		// After stop the player may be prepared again, but it may not be started, seeked or
		// paused.
		assertTrue(player.canPerform(PREPARE) && player.canPerform(STOP));
		assertFalse(player.canPerform(START) || player.canPerform(SEEK_TO) || player.canPerform(PAUSE));
		// The shadow's error callback puts the player in its error state, where RESET is allowed
		// and PREPARE and STOP are not.
		shadowOf(player).invokeErrorListener(1, 0);
		assertTrue(player.canPerform(RESET));
		assertFalse(player.canPerform(PREPARE) || player.canPerform(STOP));
		player.reset();
		assertTrue(player.canPerform(SET_DATA_SOURCE));
		player.release();
		// After release, neither reset nor a new data source is allowed.
		assertFalse(player.canPerform(RESET) || player.canPerform(SET_DATA_SOURCE));
	}

	@Test
	public void soundboardAnswersEachAction() {
		Class<SoundboardService> sb = SoundboardService.class;
		SoundboardService service = host.service(sb);
		service.setPlaylist(playlist());
		String action = "com.mivorio.dev628657.app675029.soundboard.action.";
		send(sb, action + "PLAY", "TRACK_INDEX", 0);
		assertEquals(Playing, service.getState());
		idleFor(2000);
		// PLAY while already playing restarts the track, so after 2000 ms the position is back
		// under 1000.
		send(sb, action + "PLAY", null, null);
		assertEquals(Playing, service.getState());
		assertTrue(service.getPosition() < 1000);
		send(sb, action + "PAUSE", null, null);
		assertEquals(Paused, service.getState());
		// The conditional actions change nothing when their condition fails: PAUSE_IF_PLAYING
		// while paused and PLAY_IF_PAUSED while playing keep the state.
		send(sb, action + "PAUSE_IF_PLAYING", null, null);
		assertEquals(Paused, service.getState());
		send(sb, action + "PLAY_IF_PAUSED", null, null);
		assertEquals(Playing, service.getState());
		send(sb, action + "PLAY_IF_PAUSED", null, null);
		assertEquals(Playing, service.getState());
		send(sb, action + "PAUSE_IF_PLAYING", null, null);
		assertEquals(Paused, service.getState());
		send(sb, action + "PLAY", null, null);
		idleFor(2000);
		// REWIND brings the position back under 1000 after 2000 ms of play.
		send(sb, action + "REWIND", null, null);
		assertTrue(service.getPosition() < 1000);
		// SKIP moves from track 0 to track 1 and keeps playing.
		send(sb, action + "SKIP", null, null);
		assertEquals(1, service.trackIndex);
		assertEquals(Playing, service.getState());
		// The URL action makes the given address the current item and plays it.
		send(sb, action + "URL", "URL", URL);
		assertEquals(URL, service.getCurrentItem().uri);
		assertEquals(Playing, service.getState());
		send(sb, action + "STOP", null, null);
		assertEquals(Stopped, service.getState());
		// The soundboard leaves the cache alone.
		assertEquals(CacheItem.CacheStatus.NONE, host.service(AudioCacheService.class).getStatus(uris[0]));
	}
}
