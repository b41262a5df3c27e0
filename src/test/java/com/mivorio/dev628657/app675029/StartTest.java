/*
 * Robolectric tests of how the list screen starts up: each test opens the screen with a launcher
 * intent, has AppHost run the work that launch started, then checks the manager's broadcasts, the
 * rows the RecyclerView lays out and the saved playlist file. launch() and managerBroadcasts()
 * carry state across calls within one test. launch closes the screen opened before, and
 * managerBroadcasts clears what it has read, so each check sees only what happened since the
 * previous call. Saved files are written with the app's own builder and store, backdated by a
 * chosen age, which lets a test choose whether the next launch loads the file or expands again.
 */
package com.mivorio.dev628657.app675029;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start: the launcher opens the episode list, which the playlist manager expands from the
 * app's arrays, saves, and loads again while the saved file is fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Prefix shared by the manager's broadcast actions; managerBroadcasts strips it, leaving short
	 * names such as PLAYLIST_SAVED.
	 */
	private static final String MANAGER = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests call run() after every launch or menu action before checking anything, and call
	 * deliver() to hand an intent straight to the manager.
	 */
	private final AppHost host = new AppHost();

	/**
	 * Controller of the screen opened last, kept so the next launch can pause, stop and destroy it
	 * first.
	 */
	private ActivityController<Podcast26426> screen;

	/**
	 * Opens the list as the launcher does, after closing the one opened before.
	 */
	private Podcast26426 launch() {
		// Tearing down the previous screen first means a second launch in the same test behaves
		// like a restart rather than a second live screen.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Podcast26426.class);
		// setup() takes the activity through create, start and resume to visible; host.run() then
		// lets the load or expand it began finish before the activity is returned.
		screen = Robolectric.buildActivity(Podcast26426.class, intent).setup();
		host.run();
		return screen.get();
	}

	/**
	 * A RecyclerView has no child rows until it is measured and laid out, so this fixes it at 1080
	 * by 1920 to make getChildAt return bound rows.
	 */
	static RecyclerView rows(Podcast26426 activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Keeps the manager's actions in the order they were sent and drops all others. It then clears
	 * every recorded broadcast, so the next call sees only newer ones.
	 */
	private List<String> managerBroadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(MANAGER)) {
				actions.add(intent.getAction().substring(MANAGER.length()));
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	/**
	 * Writes a one-track playlist to the file the app reads, dated age milliseconds in the past.
	 */
	private void writeSavedPlaylist(long age) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast26426/podcast_playlist_675029_628657_26426", null);
		Playlist saved = builder.withTracks(new String[] {"https://media.mivorio.example/saved.mp3"},
				new String[] {"Saved episode"}, new String[] {"Kept on disk"}, new String[] {"REMOTE"}).build();
		// Set after build, so this backdated time is the one the file carries.
		saved.timestamp = System.currentTimeMillis() - age;
		try (java.io.DataOutputStream out = new java.io.DataOutputStream(app.openFileOutput("Podcast26426_playlist.json", 0))) {
			new Playlist.PlaylistStore(saved).write(out);
		}
	}

	@Test
	public void firstLaunchExpandsAndSavesThenALaterLaunchLoads() {
		Podcast26426 first = launch();
		// No file exists yet, so the expected order is not loaded, then expanded from the arrays,
		// then saved.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		RecyclerView list = rows(first);
		assertEquals(3, list.getAdapter().getItemCount());
		View row = list.getChildAt(1);
		assertEquals("Tools of the trade", text(row, R.id.title));
		assertEquals("30:34 - The gear and the software we record with.", text(row, R.id.description));
		// The date must be shown, and must not keep the raw feed form that starts with a weekday.
		assertFalse(text(row, R.id.date).isEmpty() || text(row, R.id.date).startsWith("Mon,"));
		assertEquals("", text(row, R.id.status));
		assertTrue(new File(app.getFilesDir(), "Podcast26426_playlist.json").exists());
		assertEquals("Podcast", ActivityHelper.getActivityTitle(first, first.activityIndex));

		Podcast26426 later = launch();
		// The relaunch finds the file just written and loads it, and still saves afterwards.
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals("First steps", text(rows(later).getChildAt(0), R.id.title));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerInTheActionBar() {
		Podcast26426 activity = launch();
		// Discards the launch's broadcasts so that only the refresh's are compared below.
		managerBroadcasts();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// While the refresh is pending, the menu item's action view is a ProgressBar; once
		// host.run finishes the work, it is cleared back to null.
		assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
		host.run();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void aFreshSavedPlaylistLoadsAndAStaleOneExpands() throws Exception {
		// One hour old is fresh enough to load, so the saved episode appears. Twenty-five hours
		// old is not, so the arrays are expanded again and First steps is back. The limit lies
		// somewhere between these two ages.
		writeSavedPlaylist(60 * 60 * 1000);
		assertEquals("Saved episode", text(rows(launch()).getChildAt(0), R.id.title));
		assertEquals(EntryState.SAVED, Podcast26426_PlaylistManager.readStatus(app));
		managerBroadcasts();

		writeSavedPlaylist(25 * 60 * 60 * 1000);
		assertEquals("First steps", text(rows(launch()).getChildAt(0), R.id.title));
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
	}

	@Test
	public void aLoadOrExpandThatFailsIsReported() throws Exception {
		try (FileOutputStream out = app.openFileOutput("Podcast26426_playlist.json", 0)) {
			out.write("{not json".getBytes());
		}
		// The file is not JSON, so the test expects the LOAD intent to leave the status at
		// ERROR_LOADING.
		host.deliver(new Intent("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.LOAD", null, app,
				Podcast26426_PlaylistManager.class).putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.FILENAME",
				"Podcast26426_playlist.json"));
		assertEquals(EntryState.ERROR_LOADING, Podcast26426_PlaylistManager.readStatus(app));

		// With no current playlist, the EXPAND intent is expected to end in ERROR_EXPANDING.
		Podcast26426_PlaylistManager.setCurrentPlaylist(null);
		host.deliver(new Intent("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.EXPAND", null, app,
				Podcast26426_PlaylistManager.class));
		assertEquals(EntryState.ERROR_EXPANDING, Podcast26426_PlaylistManager.readStatus(app));
		// Two URLs but one title: build returns null instead of a playlist.
		assertNull(new Playlist.PlaylistBuilder("id", "title").withTracks(new String[] {"a.mp3", "b.mp3"},
				new String[] {"Only one title"}, null, null).build());
	}
}
