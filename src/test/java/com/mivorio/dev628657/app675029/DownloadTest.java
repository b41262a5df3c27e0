/*
 * Drives the list screen's item menu end to end under Robolectric. A local HTTP server supplies
 * the episodes, AppHost runs the real cache and download services, and each test checks row
 * labels, cached files, cache statuses and toasts. Most tests go through pump. The slow-download
 * tests start FileDownloader by hand, so its worker can block on the server while the main thread
 * carries on.
 */
package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Zero bytes; each response sends two of these, 40000 bytes in all, which is the length its
	 * headers declare.
	 */
	private static final byte[] HALF = new byte[20000];
	/**
	 * The slow handler counts down requested once its first half is flushed, then waits on
	 * release. tearDown releases it as well, so no handler thread stays blocked after a test.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AppHost host;
	private Podcast26426 activity;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which base reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
			// The length is declared before any body is sent, so a paused download already knows
			// its size. /gone paths get a 404 with the same body.
			ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 2 * HALF.length);
			OutputStream out = ex.getResponseBody();
			out.write(HALF);
			out.flush();
			if (path.startsWith("/slow")) {
				requested.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			out.write(HALF);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new AppHost();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Starts the list screen, then shows a playlist of the server's episodes. */
	private void startList() {
		// setup takes the screen through create, start and resume. The playlist's rows are, in
		// order, a.mp3, page.html, slow.mp3 and gone.mp3, and the tests address them by these
		// positions.
		activity = Robolectric.buildActivity(Podcast26426.class).setup().get();
		pump();
		String[] uris = {base + "a.mp3", base + "page.html", base + "slow.mp3", base + "gone.mp3"};
		Podcast26426_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test")
				.withTracks(uris, new String[] {"A", "Page", "Slow", "Gone"}, null, new String[] {"REMOTE", "REMOTE", "REMOTE", "REMOTE"}).build());
		activity.sendBroadcast(new Intent("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		pump();
		cache = host.service(AudioCacheService.class);
	}

	private static final String PLAY = "com.mivorio.dev628657.app675029.audio.action.PLAY";

	/** Like host.run(), but hands back the first PLAY intent instead of delivering it to AudioService. */
	private Intent pump() {
		Intent intent;
		// The main looper is idled before each read of the queue, so broadcasts from one service
		// are handled before the next start is taken.
		for (host.idle(); (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; host.idle()) {
			if (PLAY.equals(intent.getAction())) {
				return intent;
			}
			host.deliver(intent);
		}
		return null;
	}

	/**
	 * Group ids are menu actions, as menuGroups lists them: 0x0b (11) is download and play, 0x0c
	 * (12) download, 0x0d (13) cancel and 0x13 (19) delete. The item id is the row position.
	 */
	private void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(activity.onContextItemSelected(item));
	}

	private String label(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measure and layout make the RecyclerView build its rows; with no scrolling, the child
		// index equals the row position.
		list.measure(1000, 2000);
		list.layout(0, 0, 1000, 2000);
		return ((TextView) list.getChildAt(position).findViewById(R.id.status)).getText().toString();
	}

	private File cached(String name) {
		return new File(cache.getCacheDirectory(), name);
	}

	private Looper worker(IntentService service) throws ReflectiveOperationException {
		// Returns the IntentService's private looper, read the same way as in AppHost.deliver, for
		// tests that idle or join the worker themselves.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		return (Looper) field.get(service);
	}

	/** Downloads the slow episode from the menu; its server holds the second half until released. */
	private FileDownloader startSlowDownload() throws Exception {
		startList();
		select(0x0c, 2);
		host.idle();
		assertEquals("Queued", label(2));
		// host.deliver would idle the worker on this thread, and the worker blocks on the slow
		// server until release. So the start intent goes to onStartCommand directly, and the
		// worker runs on its own thread.
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		// Once the first half has arrived, idling lets the screen handle what the services have
		// broadcast so far.
		host.idle();
		assertEquals("Downloading", label(2));
		return downloader;
	}

	@Test
	public void downloadStoresTheEpisode() throws Exception {
		FileDownloader downloader = startSlowDownload();
		release.countDown();
		// With the second half released, idling the worker waits for its download to finish.
		shadowOf(worker(downloader)).idle();
		pump();
		assertEquals("Downloaded", label(2));
		assertEquals(2 * HALF.length, cached("slow.mp3").length());
		assertTrue(cache.isCached(base + "slow.mp3"));
	}

	@Test
	public void downloadAndPlayStartsTheTrack() {
		startList();
		select(0x0b, 0);
		// pump delivers the download and runs its worker to the end before it reaches the play
		// start, so the file exists. The play intent is handed back and never delivered.
		Intent play = pump();
		assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", -1));
		assertTrue(cached("a.mp3").exists());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		FileDownloader downloader = startSlowDownload();
		select(0x0d, 2);
		// Sent straight to onStartCommand with startId 2, because idling the worker here would
		// wait on the blocked download.
		downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		// The host's part of stopSelf: the service is destroyed, which ends its worker's queue.
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		Looper looper = worker(downloader);
		downloader.onDestroy();
		// Releasing the server lets the blocked read return, so the worker thread can end; join
		// waits for it before the checks.
		release.countDown();
		looper.getThread().join();
		pump();
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(base + "slow.mp3"));
		assertFalse(cached("slow.mp3").exists() || cached("slow.mp3.part").exists());
	}

	@Test
	public void deleteRemovesTheFile() {
		startList();
		select(0x0c, 0);
		pump();
		assertTrue(cached("a.mp3").exists());
		// Deleting needs no network.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		select(0x13, 0);
		pump();
		assertFalse(cached("a.mp3").exists());
		assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedResponsesShowTheDownloaderError() {
		startList();
		// page.html is served as text/html and refused for its content type; gone.mp3 is refused
		// for its 404, even though a body follows.
		select(0x0c, 1);
		pump();
		assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(base + "page.html"));
		assertFalse(cached("page.html").exists() || cached("page.html.part").exists());
		select(0x0c, 3);
		pump();
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		assertFalse(cached("gone.mp3").exists() || cached("gone.mp3.part").exists());
	}

	@Test
	public void cacheFileReadsBackWhole() {
		// First run: no cache file yet, so the screen's load gives an empty map the service keeps.
		startList();
		cache.setProgress("u1", 4200, CacheItem.CacheStatus.PAUSED);
		cache.setPath("u2", "/x/u2.mp3");
		cache.setDownloaded("u2", true);
		// The test relies on onDestroy writing the map to Podcast26426_cache.dat, the file the
		// loader intent below names.
		cache.onDestroy();
		pump();
		host.deliver(new Intent(activity, AudioCacheLoader.class)
				.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", "Podcast26426_cache.dat"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent loaded = sent.get(sent.size() - 1);
		assertEquals("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.LOADED", loaded.getAction());
		AudioCacheMap map = loaded.getParcelableExtra("com.mivorio.dev628657.app675029.extra.AUDIO_CACHE");
		assertEquals(4200, map.getProgress("u1"));
		assertEquals(CacheItem.CacheStatus.PAUSED, map.getStatus("u1"));
		assertFalse(map.isCached("u1"));
		assertTrue(map.isCached("u2"));
		assertEquals("/x/u2.mp3", map.getFilePath("u2"));
	}

	@Test
	public void syncMarksMissingFilesNotDownloaded() throws Exception {
		// uris[1] points at an empty file that exists and uris[0] at a gone.mp3 that was never
		// created; both are marked downloaded. The map is written where the screen's cache load
		// reads it, before the screen starts.
		AudioCacheMap saved = new AudioCacheMap();
		String[] uris = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Podcast26426_track_files);
		File present = new File(saved.getCacheDirectory(), "present.mp3");
		present.getParentFile().mkdirs();
		present.createNewFile();
		saved.setPath(uris[1], present.getPath());
		saved.setPath(uris[0], new File(saved.getCacheDirectory(), "gone.mp3").getPath());
		saved.setDownloaded(uris[0], true);
		saved.setDownloaded(uris[1], true);
		saved.setStatus(uris[0], CacheItem.CacheStatus.DOWNLOADED);
		DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Podcast26426_cache.dat", 0));
		saved.write(out);
		out.close();
		// The sync runs when the screen binds with its playlist shown: on coming back to the screen.
		ActivityController<Podcast26426> screen = Robolectric.buildActivity(Podcast26426.class).setup();
		pump();
		screen.stop().start();
		pump();
		cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(uris[1]));
		assertFalse(cache.isCached(uris[0]));
		// The gone file's row blanks and its menu offers Download and play, Download and Stream again.
		activity = screen.get();
		assertEquals("", label(0));
		assertEquals("[11, 12, 14, 4]", menuGroups(activity, 0).toString());
	}

	static List<Integer> menuGroups(Podcast26426 activity, int position) {
		final List<Integer> groups = new ArrayList<Integer>();
		// A proxy stands in for ContextMenu: each add call records args[0] as the group id, which
		// holds for the add overloads that take a group first, and every call returns null.
		activity.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
					if (method.getName().equals("add")) {
						groups.add((Integer) args[0]);
					}
					return null;
				}), position);
		return groups;
	}

	@Test
	public void contextMenuFollowsTheStatus() {
		activity = Robolectric.buildActivity(Podcast26426.class).setup().get();
		pump();
		cache = host.service(AudioCacheService.class);
		String uri = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Podcast26426_track_files)[0];
		// Download and play, Download, Stream, Share.
		assertEquals("[11, 12, 14, 4]", menuGroups(activity, 0).toString());
		// Each status is set on the live service and the menu is rebuilt. Queued leaves Stream and
		// Share, downloading offers only cancel before Share, and streaming leaves Download and
		// Share.
		cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
		assertEquals("[14, 4]", menuGroups(activity, 0).toString());
		cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
		assertEquals("[13, 4]", menuGroups(activity, 0).toString());
		cache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
		assertEquals("[12, 4]", menuGroups(activity, 0).toString());
		// Downloaded: Play, Delete, Share.
		cache.setDownloaded(uri, true);
		assertEquals("[15, 19, 4]", menuGroups(activity, 0).toString());
	}
}
