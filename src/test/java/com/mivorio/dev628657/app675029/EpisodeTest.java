/*
 * Robolectric tests for the episode screen that a tap on the list's second row opens: its texts
 * and play intent, the status label through play, pause and stop, the play mode preference,
 * sharing from three places, the no-track toast and the menu that follows the cache status. Most
 * tests begin with openSecondRow, which also keeps the list activity in the field list so later
 * steps can act on both screens. Every started activity or service is read back from the
 * application shadow's queue. Each check consumes one intent, so checks must follow the order in
 * which the intents were started.
 */
package com.mivorio.dev628657.app675029;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
	/**
	 * The audio address the second row is expected to carry; the shared text, the cache status and
	 * the download request are all checked against it.
	 */
	private static final String URI = "https://media.mivorio.example/podcast/episode-02-tools-of-the-trade.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Set only by openSecondRow, so a test must call that before touching list.
	 */
	private Podcast26426 list;

	/** Starts the list and taps its second row, then opens the screen that the tap started. */
	private Podcast26426_Episode openSecondRow() {
		list = Robolectric.buildActivity(Podcast26426.class).setup().get();
		host.run();
		// A RecyclerView has no child rows until it is measured and laid out, so getChildAt(1)
		// needs these two steps; index 1 is the second row.
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(1000, 2000);
		rows.layout(0, 0, 1000, 2000);
		rows.getChildAt(1).performClick();
		host.run();
		// Robolectric records the intent the tap started but does not launch it, so the episode
		// screen is built from that same intent, keeping its extras.
		Intent intent = shadowOf(app).getNextStartedActivity();
		Podcast26426_Episode episode = Robolectric.buildActivity(Podcast26426_Episode.class, intent).setup().get();
		host.run();
		return episode;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started activity, so each share must be checked before anything else starts
	 * an activity, or the wrong intent is read.
	 */
	private void assertSharedUri() {
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Uses contains, so the shared text may hold more than the address.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(URI));
	}

	@Test
	public void rowOpensTheEpisodeWhosePlayStreams() {
		Podcast26426_Episode episode = openSecondRow();
		assertEquals("Tools of the trade", text(episode, R.id.title_text));
		// The zero-based row index 1 shows as track 2 of the three.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The gear and the software we record with.", text(episode, R.id.description_text));
		episode.findViewById(R.id.play).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals("com.mivorio.dev628657.app675029.audio.action.PLAY", play.getAction());
		// The service intent carries the zero-based index, 1, not the 2 that the screen shows.
		assertEquals(1, play.getIntExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", -1));
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void statusFollowsPlayPauseAndStop() {
		// Gives the shadow media player a 65000 ms duration for this address, so the stream it is
		// asked to play has media info to prepare from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(65000, 0));
		Podcast26426_Episode episode = openSecondRow();
		click(episode, R.id.play);
		click(episode, R.id.pause);
		assertEquals("Paused", text(episode, R.id.status_text));
		click(episode, R.id.play);
		assertEquals("Streaming", text(episode, R.id.status_text));
		// The list is laid out again so the row's own label can be read, showing that the list
		// mirrors the episode screen's status.
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(1000, 2000);
		rows.layout(0, 0, 1000, 2000);
		assertEquals("Streaming", text(rows.getChildAt(1), R.id.status));
		// Stop sits in the options menu rather than on a button; afterwards the status label is
		// empty.
		shadowOf(episode).clickMenuItem(R.id.stop);
		host.run();
		assertEquals("", text(episode, R.id.status_text));
	}

	@Test
	public void downloadAndPlayChosenInPreferencesQueuesADownload() {
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference) ((PodcastPreferencesFragment) prefs.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());
		mode.setValue("DOWNLOAD_AND_PLAY");
		assertEquals("Download and play", mode.getSummary().toString());
		shadowOf(prefs).clickMenuItem(android.R.id.home);
		assertTrue(prefs.isFinishing());

		// From here the shadow environment reports external storage as mounted, before the episode
		// opens and play is pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Podcast26426_Episode episode = openSecondRow();
		episode.findViewById(R.id.play).performClick();
		// With the stored mode, play queues a download instead of streaming: the cache marks the
		// address QUEUED and a FileDownloader intent carries it as FROM_URI.
		assertEquals(CacheItem.CacheStatus.QUEUED, host.service(AudioCacheService.class).getStatus(URI));
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(URI, download.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI"));
	}

	@Test
	public void shareFromEachPlaceSendsTheItemUri() {
		Podcast26426_Episode episode = openSecondRow();
		shadowOf(episode).clickMenuItem(R.id.share);
		assertSharedUri();
		// context Share (group 0x04) on the second row
		list.onContextItemSelected(new RoboMenu().add(0x04, 1, 0, "Share"));
		assertSharedUri();
		// The list's own Share uses the current playlist index, so it is set to 1 to share the
		// same episode.
		Podcast26426_PlaylistManager.getCurrentPlaylist().setCurrentIndex(1);
		shadowOf(list).clickMenuItem(R.id.share);
		assertSharedUri();
	}

	@Test
	public void gotoCurrentTrackWithNothingPlayingToasts() {
		Podcast26426_Episode episode = openSecondRow();
		String noTrack = episode.getString(R.string.no_current_track);
		// Clearing before each click makes the latest toast the one raised by that click, not one
		// left over.
		ShadowToast.reset();
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		assertEquals(noTrack, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(noTrack, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsFollowTheCacheStatus() {
		Podcast26426_Episode episode = openSecondRow();
		AudioCacheService cache = host.service(AudioCacheService.class);
		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		// Each state lines up by index with a string in shown; for example, DOWNLOADING at index 2
		// expects "010", so only cancel_download is visible.
		CacheItem.CacheStatus[] states = {CacheItem.CacheStatus.NONE, CacheItem.CacheStatus.QUEUED,
				CacheItem.CacheStatus.DOWNLOADING, CacheItem.CacheStatus.DOWNLOADED};
		// visible: download, cancel_download, delete
		String[] shown = {"100", "010", "010", "001"};
		for (int i = 0; i < states.length; i++) {
			// The downloaded flag is true only for DOWNLOADED, so it always agrees with the status
			// set next.
			cache.setDownloaded(URI, states[i] == CacheItem.CacheStatus.DOWNLOADED);
			cache.setStatus(URI, states[i]);
			// Invalidating and then idling lets the toolbar menu be rebuilt for the new status
			// before it is read.
			episode.supportInvalidateOptionsMenu();
			host.idle();
			// The state name is the failure message, so a failure says which status broke.
			assertEquals(states[i].name(), shown[i], visible(menu));
		}
		// Opened without a track index, the screen shows no track and none of the three.
		Podcast26426_Episode none = Robolectric.buildActivity(Podcast26426_Episode.class,
				new Intent(app, Podcast26426_Episode.class)).setup().get();
		host.run();
		assertEquals("000", visible(((Toolbar) none.findViewById(R.id.toolbar)).getMenu()));
	}

	/**
	 * Packs the three flags into a string in the order download, cancel_download, delete; "001"
	 * means that only delete is visible.
	 */
	private static String visible(Menu menu) {
		return (menu.findItem(R.id.download).isVisible() ? "1" : "0")
				+ (menu.findItem(R.id.cancel_download).isVisible() ? "1" : "0")
				+ (menu.findItem(R.id.delete).isVisible() ? "1" : "0");
	}
}
