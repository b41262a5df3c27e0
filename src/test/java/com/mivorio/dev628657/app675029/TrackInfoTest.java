/*
 * Tests the track-info dialog and the ringtone steps of the list screen against an HTTP server on
 * the loopback address. setUp starts the server on a free port and opens the screen. It then swaps
 * in a three-track playlist (a page on the server, a live stream and an asset) and broadcasts
 * PLAYLIST_EXPANDED so the screen takes it up. select() imitates a context-menu choice by group
 * and position, then runs the queued work; shown() reads one text view of the newest dialog. The
 * server records every path it is asked for, so tests can count requests.
 */
package com.mivorio.dev628657.app675029;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Request path to response body; a path with no entry gets a 404 with an empty body.
	 */
	private final Map<String, String> pages = new HashMap<String, String>();
	private final List<String> asked = new ArrayList<String>();
	private HttpServer server;
	private String base;
	private AppHost host;
	private Podcast26426 activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			// HttpServer treats a length of -1 as no body, while 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The list screen, its playlist replaced through the manager: a page, a live stream, an asset.
		host = new AppHost();
		activity = Robolectric.buildActivity(Podcast26426.class).setup().get();
		host.run();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity).withTracks(
				new String[] { base + "/ep.mp3", base + "/live", "tone.mp3" }, new String[] { "Ep", "Radio", "Tone" },
				null, new String[] { "REMOTE", "LIVE_STREAM", "ASSET" });
		// The asset test places tone.mp3 under t/, beside this source path.
		builder.sourcePath = "t/list";
		Podcast26426_PlaylistManager.setCurrentPlaylist(builder.build());
		// Sending the expanded broadcast by hand makes the screen pick up the replaced playlist,
		// as it would after a real expand.
		activity.sendBroadcast(new Intent(Podcast26426_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.run();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void select(int group, int position) {
		// The RoboMenuItem id is the track position, and the group picks the action: 6 shows info
		// and 1 sets the ringtone in these tests.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.run();
	}

	private String shown(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// Gives null for a hidden view, so a test can tell a missing section from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void remoteTrackShowsItsPageAndTheNextLookupItsOwn() {
		pages.put("/ep.mp3", "<p>Show notes</p>");
		select(6, 0);
		assertEquals("<p>Show notes</p>", shown(R.id.description_text));
		// The live stream at /live is looked up through /7.html on the same host.
		pages.put("/7.html", "<html><body>5,1,9,100,4,128,Ann - Song, live</body></html>");
		select(6, 1);
		assertEquals("Radio\n\nAnn - Song, live", shown(R.id.title_text));
	}

	@Test
	public void liveStreamShowsStatusAndBadPageIsNotAskedAgain() {
		pages.put("/7.html", "<html><body>5,1,9,100,4,128,Ann - Song, live</body></html>");
		select(6, 1);
		assertEquals("Radio\n\nAnn - Song, live", shown(R.id.title_text));
		assertEquals("The stream is online\n5 listeners (4 unique)\nPeak: 9 listeners\nMaximum: 100 listeners\n"
				+ "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
		// The second selection fetches this page and fails to parse it. The third makes no
		// request, so the server was asked for exactly two paths and the status text stays empty.
		pages.put("/7.html", "<html><body>busy</body></html>");
		select(6, 1);
		select(6, 1);
		assertEquals("", activity.trackInfoShoutcast);
		assertEquals(2, asked.size());
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// The asset t/tone.mp3, stored uncompressed in a package added to the screen's assets.
		File apk = File.createTempFile("assets", ".zip");
		// A STORED entry needs its size and CRC set before putNextEntry. Keeping the bytes
		// uncompressed is what lets AssetManager open the asset as a file descriptor.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		ZipEntry entry = new ZipEntry("assets/t/tone.mp3");
		CRC32 crc = new CRC32();
		crc.update(new byte[4]);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(4);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(new byte[4]);
		zip.close();
		// addAssetPath is not public API, so reflection adds the zip to this screen's assets.
		activity.getAssets().getClass().getMethod("addAssetPath", String.class).invoke(activity.getAssets(), apk.getPath());
		// Every file descriptor maps to the key tone, so the metadata registered for that key is
		// what the retriever reports for the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		select(6, 2);
		assertEquals("Artist: Ann\nYear: 2026", shown(R.id.description_text));
	}

	/**
	 * Sets the conditions the ringtone action needs in these tests: mounted external storage, a
	 * GSM phone type, and the private ringtoneAllowed flag set by reflection.
	 */
	private void allowRingtone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		java.lang.reflect.Field allowed = Podcast26426.class.getDeclaredField("ringtoneAllowed");
		allowed.setAccessible(true);
		allowed.set(activity, true);
	}

	@Test
	public void ringtoneIsTheCopiedFileButNotALiveStream() throws Exception {
		allowRingtone();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Places three bytes at the cache path AudioCacheMap gives for the episode URL, so the
		// test can check that the whole cached file is copied.
		File cached = new File(new AudioCacheMap().getFilePath(base + "/ep.mp3"));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		select(1, 0);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ep.mp3");
		// The system ringtone setting must point at the copy in the public Ringtones folder.
		assertEquals(Uri.fromFile(copy).toString(), Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(3, Files.readAllBytes(copy.toPath()).length);
		select(1, 1);
		// The second track is a live stream and is refused with a toast.
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionStepsEndInSetAsSound() throws Exception {
		allowRingtone();
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings is denied at first, so choosing the ringtone shows a dialog instead of
		// setting it.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from the settings screen with the permission now allowed moves on to the
		// storage permission request, code 1. Granting that request starts SetRingtoneService.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		assertEquals(SetRingtoneService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Runs a RemoteInfoTask to completion and returns what its error callbacks reported. Each
	 * onInfoError adds its code and URI, and each onError adds its path.
	 */
	private String fetch(String uri) {
		String[] result = { "" };
		new RemoteInfoTask(new RemoteInfoTask.RemoteInfoListener() {
			public void onLoaded(ShoutcastInfo info) {
			}

			public void onError(String path, Exception e, String message) {
				result[0] += path;
			}
		}, new RemoteInfoTask.Listener() {
			public void onInfo(ShoutcastInfo info) {
			}

			public void onInfoError(String badUri, int code) {
				result[0] += code + " " + badUri + " ";
			}
		}).execute(uri);
		host.run();
		return result[0];
	}

	@Test
	public void statusPageParseAndErrors() {
		// The body holds seven comma-separated fields, and everything after the sixth comma is the
		// source name, so the comma in A, B survives.
		ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY>5,0,9,100,4,128,A, B</BODY></HTML>");
		assertEquals("5 0 9 100 4 128 A, B", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners + " "
				+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSourceName());
		// Only six fields, a non-numeric status, or no HTML body each make parse return null.
		assertNull(ShoutcastInfo.parse("<html><body>5,1,9,100,4,128</body></html>"));
		assertNull(ShoutcastInfo.parse("<html><body>5,on,9,100,4,128,A</body></html>"));
		assertNull(ShoutcastInfo.parse("5,1,9,100,4,128,A"));
		// The status page /7.html is missing, giving -1; once it exists but does not parse, the
		// code is -3. A bare live, which is not an http URL, gives -2 with the same string in both
		// places.
		assertEquals("-1 " + base + "/live " + base + "/7.html", fetch(base + "/live"));
		pages.put("/7.html", "<html><body>busy</body></html>");
		assertEquals("-3 " + base + "/live " + base + "/7.html", fetch(base + "/live"));
		assertEquals("-2 live live", fetch("live"));
	}
}
