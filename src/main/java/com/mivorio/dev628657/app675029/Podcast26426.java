package com.mivorio.dev628657.app675029;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Podcast list activity.
 */
public class Podcast26426 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Shared by all instances; isParentReachable is its only user, asking it whether the parent
	 * screen can be reached for the "material" key.
	 */
	private static MivorioActivity.NavigationChecker appHelper = new MivorioActivity.NavigationChecker();

	/**
	 * Static switch read by onCreateItemContextMenu; while true, the download entries may be
	 * offered for uncached remote episodes.
	 */
	private static boolean downloadActionsEnabled = true;

	/**
	 * Set in audioServiceConnection.onServiceConnected and nulled in onDestroy; it is null before
	 * the first connection, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is created and registered in onStart only while null, then unregistered
	 * and nulled in onStop, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Becomes true once the cache service connects; onStop unbinds when either this or
	 * cacheBindRequested is set, then clears both.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set before bindService so that a second onStart before the connection arrives does not bind
	 * again.
	 */
	private boolean cacheBindRequested;
	/**
	 * Bound cache service, or null before connection; the context menu, rewind, download and sync
	 * code all fall back or do less when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds only the most recently started sync; each new sync replaces the reference, and onStop
	 * cancels whichever one it holds at that moment.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when the info dialog is first created; updateTrackInfoViews writes into it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description, saved in onSaveInstanceState and reapplied after
	 * layout by updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog; in updateTrackInfoViews a null or empty value hides
	 * the matching heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be visible; the dialog's OK and cancel handlers clear it,
	 * and updateTrackInfoViews does nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Episode whose info is being fetched; it is saved in the instance state, and a non-null value
	 * on recreation makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * Compared with a live stream's uri in isDifferentFromLastBadHtml; when they are equal the
	 * remote fetch is skipped and empty info is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable; it chooses between loading through the manager and building
	 * from resources, and it decides the refresh on restart and the save on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, kept only while refreshPending is true; showLoadingIndicator swaps in
	 * a spinner as its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
	 * spinner once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; saved in the instance state under
	 * NeedRefreshAction.
	 */
	private boolean refreshPending;
	/**
	 * The list on screen; manager broadcasts replace it, and after the audio service connects it
	 * may be the very object the service holds.
	 */
	private Playlist playlist;
	private CacheStore cacheSource;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatchColor;
	/**
	 * Last message shown in the title view, saved so onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Position of this class among the activity_000_classes entries, found in onCreate; -1 means
	 * no entry matched, and the value picks the title used as share fallback text.
	 */
	int activityIndex = -1;

	/**
	 * Permission request code and list position waiting for a grant; -1 means none, and each
	 * accept, deny, cancel or result path resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemPosition = -1;

	/**
	 * Default play mode read from PodcastPreferences on each onStart.
	 */
	private PlaySource playbackMode = PlaySource.STREAM;

	/**
	 * A single toast reused by setRepeatMode, so quick repeated taps replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private int themeMaskA = -536870913;
	private int themeMaskB = -536870913;

	/**
	 * Connected and requested flags for the audio service; onStop unbinds if either is set, and
	 * startAudioService binds only when both are false.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Gates the set-ringtone, set-notification and set-alarm choices in onContextItemSelected;
	 * while false, choosing that entry does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates both the share entry in the context menu and its handling.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blink tick; the tick shows the time view when it is true and hides it when
	 * it is false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with no looper argument, so it uses the looper of the thread that creates the
	 * activity, the main thread; runnables posted from task callbacks can therefore touch views
	 * and managed dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Builds text for audio item share action.
	 * @param item audio item.
	 * @return text for use in share action.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "T", artist "R", no album or date gives "T (R) " followed by the uri. An
		// empty title gives just the uri, and a null item gives an empty string. A non-empty
		// result is wrapped in listening_to.
		String status = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Example with every field set: title "T", album "A", artist "R" and a date
					// give "T (A, R, <formatted date>)"; the album is written first, and the
					// artist comes first only when there is no album.
					String text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							// The stored date string goes through DateParser, and the resulting
							// time is formatted as a locale date with abbreviated month and
							// weekday.
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					text += ")";
					title = text;
				}
				// The title is non-empty on this path, so a single space always separates it from
				// the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				status = title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					status = item.uri;
				}
			}
		}
		// Wraps the assembled text in the listening_to format string; an empty result stays empty
		// so that callers can substitute their own fallback.
		return status.length() > 0 ? getString(R.string.listening_to, status) : status;
	}

	/**
	 * Requests access to storage, saves menu action to perform after permission request.
	 * @param requestType request type.
	 * @param position item position in playlist.
	 */
	private void requestStoragePermissionFor(final int requestType, final int position) {
		// Stored before the check because the rationale dialog, onActivityResult and
		// onRequestPermissionsResult all read these fields later rather than the parameters.
		pendingRequestType = requestType;
		pendingItemPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user accepts it.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored request code as the permission request code, so
							// onRequestPermissionsResult can tell which sound type to set.
							ActivityCompat.requestPermissions(Podcast26426.this,
									new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Decline and any other button drop the pending action, so a later
							// result cannot act on a stale position.
							pendingRequestType = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemPosition = -1;
					}
				};
				// The rationale dialog has OK and Cancel; OK leads to the system permission
				// prompt, and Cancel or back clears the pending request.
				showRationaleDialog(message, listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else {
			// Permission already granted: act at once with the given position and request code,
			// with no round trip through onRequestPermissionsResult.
			switch (requestType) {
			case RC_RINGTONE_PERMISSION: {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RC_NOTIFICATION_PERMISSION: {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RC_ALARM_PERMISSION: {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// The action has run, so the pending slots are reset to their "none" value.
			pendingRequestType = -1;
			pendingItemPosition = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On connect, adopts the service's playlist when it is the same list, so index and state
	 * match; otherwise it hands this list to the service. It then syncs cache statuses and runs
	 * any deferred start.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((AudioBinder)service).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// A service playlist that is non-empty but different is left alone: neither list
				// is replaced, and the service keeps playing its own.
				if (pl != null && pl.size() != 0) {
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						// Every hand-off to the service sets playerType to 2, the same value sent
						// as the PLAYER_TYPE extra in the play intents.
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}
				else {
					// A service with no playlist or an empty one takes this activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Sync runs after each connection so that PLAYING, STREAMING and PAUSED statuses
				// follow the service's current item.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			// Options menu is rebuilt because goto_current_track's visibility depends on
			// audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's reference, and loading this activity's cache
			// file starts right away.
			audioCacheService = (AudioCacheService) ((AudioBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// The file name matches the one checked in the LOADED broadcast handler, which
			// triggers a fresh sync when loading completes.
			audioCacheService.loadCache("Podcast26426_cache.dat");

			if (audioService != null) {
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// The adapter is null until a playlist has been shown; refreshPlaylistView passes the
			// cache service in when it later creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheTracker(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops the cache tracker from the adapter so rows stop querying the disconnected
			// service.
			cacheServiceBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheTracker(null);
			}
		}
	};

	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// XOR with true toggles the flag, so successive ticks alternate visible and
				// invisible.
				blinkVisible ^= true;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text, then posts itself again after one second as long as
	 * the service reports playing; once playback pauses or stops the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					seekBar.setMax(audioService.getDuration());
					// A position of -1 from the service means there is no position, and the time
					// text shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrentText(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						// schedule another progress update in one second.
						seekBar.postDelayed(progressUpdater, 1000 /* delayMillis */);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			int id = v.getId();
			// Play hands the displayed playlist to the service and starts it at the list's current
			// index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// If the service is playing this list, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, with no
				// playback started.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newPlaybackOrder = currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String status = newPlaybackOrder == Playlist.ShuffleMode.SHUFFLE ?
						getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
				// playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					// No repeat -> repeat a single track.
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Repeat a single track -> repeat all tracks.
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Repeat all tracks -> no repeat.
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The context menu stores the list position as the item id and the action as the group id,
		// as built in onCreateItemContextMenu.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				if (ringtoneAllowed) {
					// On Android 6 and later, writing system settings must be granted before the
					// storage step; the break skips the settings request when that grant is
					// already held.
					if (canWriteSettings()) {
						requestStoragePermissionFor(RC_RINGTONE_PERMISSION, position);
						break;
					}
					// Opens the system write-settings screen; onActivityResult continues to the
					// storage step with the stored position once the grant is given.
					requestWriteSettingsFor(RC_RINGTONE_PERMISSION, position);
				}
				break;

			case MENU_SET_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(RC_NOTIFICATION_PERMISSION, position);
						break;
					}
					requestWriteSettingsFor(RC_NOTIFICATION_PERMISSION, position);
				}
				break;

			case MENU_SET_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(RC_ALARM_PERMISSION, position);
						break;
					}
					requestWriteSettingsFor(RC_ALARM_PERMISSION, position);
				}
				break;

			case MENU_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getTrackAt(position);
						if (audioItem != null) {
							String status = buildNowPlayingText(audioItem);
							// An item with neither title nor uri gives empty text, so the
							// activity's title is shared instead.
							if (status.length() == 0) {
								status = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrackAt(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						// Showing the progress dialog runs onPrepareDialog, which starts the info
						// fetch for pendingTrackItem.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrackAt(position);
					// Only remote episodes that are not live streams can be downloaded; other
					// items are ignored without a message.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// A bound cache service is called directly; the third argument matches
							// the AUTOPLAY extra of the intent path below, which starts the
							// service when it is not bound.
							audioCacheService.download(audioItem.uri, false, true);
							break;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", audioItem.uri);
						// The cache receiver's DOWNLOADED and ALREADY_IN_CACHE handling reads an
						// AUTOPLAY extra to decide whether to start playback.
						downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
				}
				break;

			case MENU_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrackAt(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;

			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getTrackAt(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Stream and play both go through playTrackAt, which adds any saved progress as the
			// seek position.
			case MENU_STREAM:
				playTrackAt(position);
				break;

			case MENU_PLAY:
				playTrackAt(position);
				break;

			case MENU_PAUSE:
				// Pause and stop act only when this row is the current track of the list the
				// service holds.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// The current track of the service's list seeks to 0 and its saved progress is
			// cleared; any other track only has its saved progress cleared, which needs the cache
			// service. Rows are redrawn only when something was reset.
			case MENU_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewound;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						rewound = true;
					}
					else {
						rewound = false;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrackAt(position);
					if (audioItem != null) {
						// A bound service deletes directly; otherwise a DELETE intent starts the
						// cache service with the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							break;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				break;

			default:
				// Unknown groups return super's answer at once, without setting handled.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			// Item id -1 carries no list position, so super handles it.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// Out-of-range positions get no menu entries at all, not even share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getTrackAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a cache service no playback or download entries are added, only the header
			// and the share entry.
			if (audioCacheService != null) {
				// Remote, non-stream episodes not yet cached use the download-oriented entries;
				// every other item uses the play-oriented entries in the else branch.
				if (item != null && item.isRemote() && !item.isStream() && !audioCacheService.isCached(item.uri)) {

					if (downloadActionsEnabled) {
						boolean showDownloadMenu = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							// Download is offered unless the item is already queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							showDownloadMenu = status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;
						}
						if (showDownloadMenu) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean cancelDownloadMenu = false;
					String uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Cancel appears only while the download is in progress.
						cancelDownloadMenu = status == CacheItem.CacheStatus.DOWNLOADING;
					}
					if (cancelDownloadMenu) {
						menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean streamMenu = false;
					uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Stream is offered only when the item is not already streaming,
						// downloading, downloaded or playing.
						streamMenu = status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
					}
					if (streamMenu) {
						menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// The current track is known only when the service holds this list and this
					// row is its current index.
					boolean isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(position);
					// Pause while playing; stop while playing or paused; rewind when the service
					// position is past 0, or for other rows when saved progress is past 0.
					if (isPlayingTrack && audioService.isPlaying()) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(position);
					// This branch reads the playlist's stored playbackState rather than asking the
					// service, so play, pause and stop follow that stored state.
					AudioService.PlaybackState pbState = playlist.playbackState;
					// Play appears for every row except the current track while it plays.
					if (!isPlayingTrack || pbState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingTrack) {
						if (pbState == AudioService.PlaybackState.Playing || pbState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						// Stop is offered for the current track in any state other than Stopped,
						// including Preparing and Paused.
						if (pbState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items that have a cached file.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for every valid row, cached or not, and whether or not the cache
			// service is bound.
			if (shareAllowed) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same class-name array onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	private boolean canWriteSettings() {
		// Before Android 6 the write-settings permission is granted at install, so it counts as
		// held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Receiver for ringtone-setting service broadcasts. The broadcasts are
	 * received but need no handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone outcomes are received but cause no change here.
			String action = intent.getAction();
			if ("com.mivorio.dev628657.app675029.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev628657.app675029.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service holds this activity's
			// playlist.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev628657.app675029.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 0);
					// A state change redraws all rows so that playing and paused markers follow
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev628657.app675029.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.SEEK_POSITION", 0);
						// The maximum is taken from the service each time, so a track change that
						// alters the duration rescales the bar.
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.formatTime(position));
					}
				}
				else if ("com.mivorio.dev628657.app675029.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev628657.app675029.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev628657.app675029.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE");
					if (error != null) {
						// Errors go to the title view through showStatusText, which also keeps the
						// text for the saved state.
						showStatusText(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change redraws all rows, since the adapter reads each row's status from
			// the cache tracker.
			if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev628657.app675029.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Downloads of uris that are not in this list are ignored; for uris in the
					// list, playback starts at the found index only when AUTOPLAY is set.
					int index = playlist != null ? playlist.indexOf(fromUri) : -1;
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							// Built with a literal action on the AudioService class, so playback
							// can start even when no service is bound; startAudioService then
							// binds if no bind is pending.
							Intent playIntent = new Intent("com.mivorio.dev628657.app675029.audio.action.PLAY", null, Podcast26426.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast26426.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
				// Only the load of this activity's cache file triggers a re-sync and a redraw;
				// loads of other files are ignored.
				if (cacheName != null && cacheName.equals("Podcast26426_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast26426.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receiver for playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or holds the same list, and only then is the new list handed to it.
				boolean isThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded list always gets repeat OFF and the current shuffle order, whatever was
				// saved with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = currentPlaybackOrder();
				Playlist loadedPlaylist = Podcast26426_PlaylistManager.getCurrentPlaylist();
				/* If we found a playlist, copy the repeat and shuffle
				 * modes to it.
				 */
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					applyPlaylist(playlist);
					refreshPlaylistView();
					// A loaded list is saved again; the expanded branch skips saving because the
					// expand request already asks the manager to save after expanding.
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list usable, the list is rebuilt from resources, which also shows
				// the spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = currentPlaybackOrder();
				Playlist loadedPlaylist = Podcast26426_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					applyPlaylist(playlist);
					refreshPlaylistView();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when no playlist came back, so a failed expansion
				// does not leave it running.
				hideLoadingIndicator();
			}
			else if ("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.ERROR".equals(action)) {
				String detailedStatus = intent.getStringExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.STATUS");
				if (detailedStatus != null) {
					// An unknown status name makes valueOf throw; of the known statuses, only
					// ERROR_EXPANDING has an effect here.
					EntryState state = EntryState.valueOf(detailedStatus);
					switch (state) {
					case ERROR_EXPANDING:
						hideLoadingIndicator();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * AsyncTask that syncs state of cache with what is in
	 * the cache directory and with other caching activity.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist track and brings the cache entries in line with storage and
		 * playback: it clears the downloaded flag when the file cannot be found, restarts queued
		 * downloads when online, turns stale PLAYING or STREAMING entries into STOPPED, and sets
		 * the service's current item to STREAMING, PLAYING or PAUSED. It returns whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Read once, as onDestroy may clear the field while this runs.
			final AudioService audioService = Podcast26426.this.audioService;
			boolean cacheChanged = false;
			if (playlist != null && audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only mounted storage still counts as present, because cached files only
				// need to be read.
				boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean hasOnlineAccess = NetworkUtils.isOnline();
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different list, currentItem is a placeholder item,
					// and the matches test below decides isCurrentItem.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.none();
					int count = playlist.size();
					// The loop checks for cancellation before each track, so onStop's cancel ends
					// it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getTrackAt(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem dlItem = audioCacheService.getItem(uri);
								/* Check for downloaded file presence. */
								if (dlItem.downloaded &&
										!(hasExternalStorage && audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(audioCacheService.getFilePath(uri)).exists())) {
									// Example: with storage unmounted, every entry marked
									// downloaded is reset here, even if its file still exists.
									audioCacheService.setDownloaded(uri, false);
									cacheChanged = true;
								}
								CacheItem.CacheStatus cs = dlItem.status;
								// Queued entries are started again only while online, and only for
								// remote items that are not live streams.
								if (hasOnlineAccess && cs == CacheItem.CacheStatus.QUEUED) {
									/* Start the queued download again. */
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (cs == CacheItem.CacheStatus.PLAYING ||
										 cs == CacheItem.CacheStatus.STREAMING) {
									// A status of PLAYING or STREAMING on any item other than the
									// service's current one is stale, so it becomes STOPPED.
									if (!isPlaylistPlaying || !isCurrentItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current item's status follows the service even when the cache
							// has no entry for its uri.
							if (isPlaylistPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										cacheChanged = true;
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										cacheChanged = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service, only the downloaded-file check runs; playback
					// statuses are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getTrackAt(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem dlItem = audioCacheService.getItem(uri);
								/* Check for downloaded file presence. */
								if (dlItem.downloaded &&
										!(hasExternalStorage && audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(audioCacheService.getFilePath(uri)).exists())) {
									audioCacheService.setDownloaded(uri, false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null && audioCacheService == null) {
			}
			// Boxed because the task's result type is Object; onPostExecute casts it back.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean)result;
			// A cancelled task never redraws, and an unchanged cache needs no redraw.
			if (!isCancelled() && cacheChanged.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean isDifferentFromLastBadHtml(String contentId) {
		// A null id gives false; otherwise the result is true unless the id equals the remembered
		// uri.
		return contentId != null && (lastBadHtml == null || !contentId.equals(lastBadHtml));
	}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Clears the pending task and item first, so cancelling the progress dialog no longer
		// cancels anything and a saved state does not start a new fetch.
		prepareTrackInfoDialog();
		if (handler != null) {
			// The work is posted to the main-thread handler because callers include fetch
			// listeners, and managed dialogs and views are changed inside the runnable.
			handler.post(new Runnable() {
				@Override
				public void run() {
					/* Close the progress dialog before showing the track info. */
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Now use the assembled content to update and show the dialog
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						String sourceName = shoutcastInfo.getSourceName();
						// Example: title "Show" with source "Station" becomes "Show", a blank
						// line, then "Station"; an empty source leaves just the title.
						if (sourceName.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine +
									sourceName;
						}
						else {
							trackInfoTitle = item.title;
						}
						// The station section lists online or offline status (any nonzero
						// serverStatus counts as online), then current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoShoutcast = (shoutcastInfo.serverStatus != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied on this path, so those sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					updateTrackInfoViews();
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the displayed list, saves it under REPEAT_MODE in a
	 * private preferences file, and shows the notification only when the text is non-empty.
	 * Passing null, as the options menu does, changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app675029.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes the preference before returning, unlike apply.
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			if (notification != null && notification.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast26426.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(notification);
					toast.show();
				}
			}
		}
	}

	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
									 DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument; back or
		// an outside tap goes to cancelListener.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this).
					setMessage(message).
					setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	private void showStatusText(String message) {
		// Stored before display so that onSaveInstanceState keeps it even when the view cannot be
		// found.
		statusText = message;
		if (trackTitleView == null) {
			// The view is looked up again after playTrackAt or onStop nulls the cached reference.
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void requestWriteSettingsFor(final int requestType, final int position) {
		pendingRequestType = requestType;
		pendingItemPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The data uri names this package, so the system settings screen opens for
					// this app's own write-settings switch.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev628657.app675029"));
					// The result comes back through onActivityResult with
					// PERMISSION_RESULT_WRITE_SETTINGS.
					startActivityForResult(intent, PERMISSION_RESULT_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemPosition = -1;
			}
		};
		showRationaleDialog(message, listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_RESULT_WRITE_SETTINGS: {
				// The result code is not used: canWriteSettings is checked again, because the
				// grant is what matters, however the user left the screen.
				if (canWriteSettings()) {
					// Permission allowed; now try to save file
					if (pendingRequestType != -1 && pendingItemPosition != -1) {
						requestStoragePermissionFor(pendingRequestType, pendingItemPosition);
					}
				}
				else {
					pendingRequestType = -1;
					pendingItemPosition = -1;
				}
			}
			break;
		}
		// Super is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prepares a new list to replace the service's list: when it differs from the service's list,
	 * the service's current track is found in it and selected, and the service's playback state is
	 * copied onto it before the hand-over. Callers assign the playlist field to the same list
	 * before calling, so the comparisons below work on the incoming list.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.initDefaults();
				boolean hasPlaylistBeenChanged = true;
				/* The playlist is unchanged if it is the same object as the
				 * service's playlist or has the same settings and contents.
				 */
				if (playlist == pl) {
					hasPlaylistBeenChanged = false;
				}
				else if (playlist != null && playlist instanceof Playlist) {
					if (ObjectUtils.areEqual(pl.type, playlist.type) &&
							ObjectUtils.areEqual(pl.title, playlist.title) &&
							ObjectUtils.areEqual(pl.source, playlist.source) &&
							ObjectUtils.areEqual(pl.folder, playlist.folder) &&
							ObjectUtils.areEqual(pl.shuffleMode, playlist.shuffleMode) &&
							ObjectUtils.areEqual(pl.sortOrder, playlist.sortOrder) &&
							ObjectUtils.areEqual(pl.repeatMode, playlist.repeatMode) &&
							ObjectUtils.areEqual(pl.detailClassName, playlist.detailClassName) &&
							ObjectUtils.areEqual(pl.tracks, playlist.tracks)) {
						hasPlaylistBeenChanged = !ObjectUtils.areEqual(pl.name, playlist.name);
					}
				}
				int restoreIndex = -1;
				if (hasPlaylistBeenChanged) {
					/* Attempt to restore the track index from the service's playlist. */
					// A different playlist returns early and is not handed to the service.
					if (!pl.isSamePlaylist(newPlaylist)) {
						// A list that is not the same as the service's list returns here, so the
						// service keeps its own list and state.
						return;
					}
					// Example: the service's list has index 3 and its track 3 is the current item,
					// so index 3 is selected in the new list if valid. If it does not match, the
					// new list is searched for the current item by equals, then by uri; a find at
					// 5 selects 5.
					restoreIndex = pl.getCurrentIndex();
					if (restoreIndex == -1 || !AudioItem.areSame(pl.getTrackAt(restoreIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							restoreIndex = -1;
							if (newPlaylist.tracks != null) {
								int size = newPlaylist.tracks.size();
								for (int i = 0; i < size; i++) {
									if (trackItem.equals(newPlaylist.tracks.get(i))) {
										restoreIndex = i;
										break;
									}
								}
							}
							if (restoreIndex == -1) {
								restoreIndex = newPlaylist.indexOf(trackItem.uri);
							}
						}
						else {
							// With no current item, restoreIndex stays -1 and the new list keeps
							// its own index.
							restoreIndex = -1;
						}
					}
					/* Select the restored track if the playlist has it. */
					if (newPlaylist.isValidIndex(restoreIndex)) {
						newPlaylist.setCurrentIndex(restoreIndex);
					}
				}
				// Copying the service state lets the play-oriented context entries read playback
				// state from the list without asking the service.
				newPlaylist.playbackState = audioService.getState();
			}
			// When the service has no list at all, the new list is handed over directly without
			// comparison.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26426_activity_title);

		/* Create layout for recycler view. */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row sizes do not change the RecyclerView's own size, so data changes skip a full
		// relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/* Determine our activity index based on our class name. */
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				// Entries in the array are class names relative to the package; for example an
				// entry "Podcast26426" matches this class's full name, and no match leaves the
				// index at -1.
				if (className.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		boolean trackInfoFetchPending = false;
		if (savedInstanceState != null) {
			// Restore the dialog box's state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html"
			// exactly as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoFetchPending = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		startPlaybackPending = false;
		// If the manager has not started, this activity decides how to get the list; if it has,
		// the list arrives through the manager's broadcasts once onStart registers the receiver.
		if (!Podcast26426_PlaylistManager.isStarted(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				/* Load playlist. */
				refreshPending = true;
				// A restored track-info dialog or an unfinished track-info fetch passes a max age
				// of 0; otherwise the saved playlist may be up to a day old.
				long maxAge = showingTrackInfo || trackInfoFetchPending ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else {
				// Non-expandable lists are built from resources synchronously and shown at once,
				// with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.sourcePath = "Podcast26426/podcast_playlist_675029_628657_26426";
				builder = builder.fromResources(this);
				builder.type = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = currentPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailClassName = "com.mivorio.dev628657.app675029.Podcast26426_Episode";
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh launch the refresh item follows expandability; after recreation the
			// restored value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				refreshPending = playlistExpandable;
			}
			// A spinner is requested while the manager is still working; if the menu does not
			// exist yet, progressPending makes onCreateOptionsMenu start it.
			if (Podcast26426_PlaylistManager.isProcessing(this)) {
				/* If the playlist is still being processed, show an
				 * indeterminate progress bar in the action bar.
				 */
				showLoadingIndicator();
			}
		}

		// Volume keys control music volume on this screen, even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.LOAD",
				null, Podcast26426.this, Podcast26426_PlaylistManager.class);
		// The manager loads the saved file if it is no older than maxAge; the outcome comes back
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.FILENAME", DEFAULT_SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog, which is why the
		// progress dialog is removed after each fetch.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
				// Inflate the dialog box from XML.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).
							setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showingTrackInfo = false;
										}
									}).
							setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									}).create();
			}
			break;

		case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling removes the dialog so the next showDialog creates a new one,
						// and onPrepareDialog then starts a fresh fetch; with no running task the
						// cancel leaves the fields as they are.
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Called by the system before a managed dialog is shown.
	 */
	@Override
	protected void onPrepareDialog (int id,
			Dialog dialog) {
		// Runs before each show of a managed dialog: the info dialog refreshes its text, and the
		// progress dialog starts the fetch for pendingTrackItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			updateTrackInfoViews();
			break;
		case DIALOG_GET_TRACK_INFO:
			startTrackInfoTask();
			break;
		}
	}

	void updateTrackInfoViews() {
				// Does nothing until the dialog view exists and the dialog is meant to show; each
				// section's heading, divider and text are all shown or all hidden, depending on
				// whether its value is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					// Update the track title
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							// A null or empty title shows the track_has_no_title text instead of a
							// blank line.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Update the artist info
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Update the album info
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Update the year info
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// Update the shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Update the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							/* Restore the scroll position after drawing the view. */
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; before layout the scroll
								// view has no content height, and scrollTo would leave it at the
								// top.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}

	private void startTrackInfoTask() {
				// Live streams fetch station info remotely unless their uri matches lastBadHtml;
				// other items load descriptive text, either from a bundled asset or from their
				// uri. Every outcome either shows the info dialog or removes the progress dialog.
				final AudioItem sourceItem = pendingTrackItem;
				if (sourceItem != null) {
					if (sourceItem.type.isLiveStream()) {
						if (isDifferentFromLastBadHtml(sourceItem.uri)) {
							pendingTrackItem = sourceItem;
							RemoteInfoTask.RemoteInfoListener listener =
									new RemoteInfoTask.RemoteInfoListener() {
								// Both outcomes of the station fetch show the dialog; an error
								// shows it with empty station info.
								public void onLoaded(ShoutcastInfo scInfo) {
									showTrackInfoDialog(sourceItem, scInfo);
								}

								public void onError(String path, Exception e, String message) {
									showTrackInfoDialog(sourceItem, ShoutcastInfo.empty());
								}
							};
							RemoteInfoTask infoTask = new RemoteInfoTask(listener, new BadPageListener(this, sourceItem));
							pendingTrackTask = infoTask;
							infoTask.execute(sourceItem.uri);
						}
						else {
							showTrackInfoDialog(sourceItem, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackItem = sourceItem;
						/* Load the track info. */
						InfoLoadTask.InfoLoadListener listener = new InfoLoadTask.InfoLoadListener() {
							// Clears the pending fields before posting, so a recreation after this
							// point does not fetch again.
							public void onLoaded(final String html) {
								pendingTrackTask = null;
								AudioItem pendingItem = pendingTrackItem;
								pendingTrackItem = null;
								if (handler != null && pendingItem != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											/* Close the progress dialog before showing the track info. */
											removeDialog(DIALOG_GET_TRACK_INFO);

											// Assemble our HTML content
											trackInfoTitle = null;
											trackInfoAlbum = null;
											trackInfoArtist = null;
											trackInfoYear = null;
											trackInfoShoutcast = null;
											// The loaded text becomes the description, and all
											// other fields are nulled, which hides their sections.
											trackInfoDescription = html;

											// Now use the assembled content to update and show the dialog
											showingTrackInfo = true;
											updateTrackInfoViews();
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
							// On failure the dialog still appears, with the item's own title and
							// description.
							public void onError(Exception e, String error) {
								pendingTrackTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfoDialog(sourceItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						};
						if (sourceItem.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(listener);
							pendingTrackTask = infoTask;
							try {
								String uri = sourceItem.uri;
								String path = playlist.folder;
								// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
								// a null or empty folder uses the uri alone.
								String assetPath = path != null && !"".equals(path) ?
										path + "/" + uri : uri;
								AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
								infoTask.execute(assetFd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTrackTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfoDialog(sourceItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							InfoLoadTask infoTask = new InfoLoadTask(listener);
							pendingTrackTask = infoTask;
							infoTask.execute(sourceItem.uri);
						}
					}
				}
				else {
					// With no pending item there is nothing to fetch, so only the progress dialog
					// is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
			}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch is cancelled so its listener does not post dialog work to an activity
		// being destroyed.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		// Cleared after super, so a sync task still running works from the local copy it read when
		// it started.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			retVal = true;
			break;

		// Stop goes to the service by intent; it returns true even when no service is bound.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			retVal = true;
			break;

		case R.id.share: {
				String status = "";
				// Share prefers the service's now-playing text, skipping the no_track placeholder,
				// and adds the current uri. Example: text "X" and uri "u" give the listening_to
				// text for "X", then " u". Otherwise it uses the list's current item, and the
				// activity title as a last resort.
				if (audioService != null && audioService.hasNowPlaying()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (status.length() > 0) {
							status += " ";
						}
						status += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					status = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);
				retVal = true;
			}
			break;

		case R.id.refresh:
			// Saves the scroll position before expanding, so refreshPlaylistView can restore it
			// when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			retVal = true;
			break;

		case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;

		case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// A null notification sets the mode without a toast.
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isThisPlaylist && index != -1) {
					// Opens the episode screen at the current index; the list travels through the
					// manager's static current playlist rather than in the intent.
					Intent intent = new Intent(this, Podcast26426_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast26426_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			retVal = true;
			break;
		}
		// An unhandled id falls through to super; when retVal is true, super is not called.
		return retVal || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, player state and current track each time the screen leaves
		// the foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		/* If the playlist source could change, check for an auto-refresh. */
		if (playlistExpandable) {
			AdLoader.reset();

			EntryState state = Podcast26426_PlaylistManager.readStatus(Podcast26426.this);
			if (state == EntryState.EXPANDED) {
				expandPlaylist();
			}
			else if (state == EntryState.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Written only when non-null, so on restore getParcelable returns null and no fetch is
		// resumed.
		if (pendingTrackItem != null) {
			out.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", progressPending);
		out.putBoolean("NeedRefreshAction", refreshPending);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When shown, share is forced into the toolbar as an action with its icon; otherwise it is
		// removed from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		/* If a refresh action is needed, keep the refresh menu item
		 * and start the refresh indicator if a refresh is pending.
		 */
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showLoadingIndicator();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.goto_current_track);
		// Go to current track is visible only when the service holds this list and the list has a
		// current index, the same test its handler uses.
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(isThisPlaylist && index != -1);
			}
			else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void setTimeCurrentText(String text) {
		// The view is looked up once and cached; it stays cached across onStop, unlike the seek
		// bar and title views.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Plays the track at the given position of the list.
	 * @param position position in corresponding data set.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is set before the adapter's item is read, so the list's current index
			// moves even when no service is bound.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter's list, which refreshPlaylistView keeps pointing at
			// the playlist field.
			item = adapter.playlist != null ? adapter.playlist.getTrackAt(position) : null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(item.uri);
				// Saved progress of 0 or more becomes SEEK_TO, so a rewound track carries an
				// explicit 0.
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev628657.app675029.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// Nulled so that the next status message looks up the title view again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				// If not yet bound, binds with the same play intent, so the connection handler can
				// run the deferred work.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * An invalid list position gets the "could not get item" toast.
	 */
	private void setAsSound(int position, int type) {
		String status = Environment.getExternalStorageState();
		// Requires mounted, writable storage; read-only storage gets the no-storage message.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ?
						playlist.getTrackAt(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								soundTypeName(type));
						Toast.makeText(this, message,
								Toast.LENGTH_LONG).show();
					}
					else {
						boolean allowSetRingtone = true;
						/* Check connection to telephone network. */
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device without a phone radio refuses ringtones but can still set
						// notification and alarm sounds.
						boolean noTelephonyRadio = telephonyManager != null &&
								telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noTelephonyRadio && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message,
									Toast.LENGTH_LONG).show();
							allowSetRingtone = false;
						}
						if (allowSetRingtone) {
							// The list folder is sent along so the service can find a bundled file
							// relative to it.
							String playlistFolder = playlist.folder;
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev628657.app675029.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev628657.app675029.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
							intent.putExtra("com.mivorio.dev628657.app675029.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, message,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type;
	 * setAsSound is only called with those three.
	 */
	private String soundTypeName(int type) {
		String soundTypeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * Replaces the playlist with a list expanded from the configured
	 * playlist source.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast26426_PlaylistManager.class);
		// A template list with no tracks is placed in the manager before the EXPAND intent. The
		// intent names the resource arrays for files, titles, descriptions and types, and asks the
		// manager to save the result.
		Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
		plb.sourcePath = "Podcast26426/podcast_playlist_675029_628657_26426";
		plb.type = Playlist.PlaylistType.MANUAL;
		plb.shuffleMode = currentPlaybackOrder();
		plb.repeatMode = Playlist.RepeatMode.OFF;
		plb.detailClassName = "com.mivorio.dev628657.app675029.Podcast26426_Episode";
		Podcast26426_PlaylistManager.setCurrentPlaylist(plb.build());
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26426_track_files);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26426_track_titles);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26426_track_descriptions);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26426_track_types);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.FILENAME", DEFAULT_SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED arrives, or an ERROR with status
		// ERROR_EXPANDING.
		showLoadingIndicator();
	}

	/**
	 * Sets the playlist adapter to list the current playlist.
	 * If the playlist adapter is already defined, replaces
	 * its playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once; later calls swap its playlist and attach the cache
			// service if it is bound.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, audioCacheService));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheTracker(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the first visible row saved by savePlaybackState, or row 0 if none was
				// saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The deferred start plays track 0 only when the service is stopped, or paused on
				// another list; the flag is cleared either way.
				if (audioService.isStopped() ||
							(audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Returns the current playback order, which is sequential.
	 * @return the playback order.
	 */
	private Playlist.ShuffleMode currentPlaybackOrder() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The call returns NO_POSITION when no row is fully visible; 0 is stored instead so
			// scrollToPosition later gets a valid index.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						// Stored with the list position so the saved playback state covers the
						// list, its player state and its current track.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if we are currently playing in the playlist.
	 * @return true if the audio service is playing the displayed playlist.
	 */
	private boolean isPlayingPlaylist() {
		// Tests list identity only: a paused or stopped service that holds this list still counts.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows an indeterminate progress bar in the action bar
	 * menu. This may be called before onCreateOptionsMenu(), so if
	 * the menu is not yet ready, it will be started when the
	 * menu is ready.
	 */
	private void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			// Cleared once the spinner is attached, so a later onCreateOptionsMenu does not start
			// it again.
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	void hideLoadingIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					(View) null);
		}
		// Cleared even when no menu item exists, so a spinner requested earlier is not started
		// when the menu appears.
		progressPending = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.SAVE",
				null, Podcast26426.this, Podcast26426_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628657.app675029.PlaylistManager.extra.FILENAME", DEFAULT_SAVED_PLAYLIST_FILENAME);
		// The manager reads the list from its static current playlist, so the list must be set
		// before the intent starts the service.
		Podcast26426_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startAudioService() {
		// Binds at most once per start; the requested flag stays set until onStop unbinds.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			/* Bind to audio service. */
			Intent intent = new Intent("com.mivorio.dev628657.app675029.audio.action.START",
					null, Podcast26426.this, AudioService.class);
			intent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the audio service if it is not running.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		/* Set the playback mode back in case it has been
		 * changed since the last execution.
		 */
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Looked up again on each start, because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		startAudioService();
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			/* Bind to audio cache service. */
			Intent intent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.START",
					null, Podcast26426.this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			// Each receiver is registered only while its field is null; onStop unregisters and
			// nulls it, so the start and stop pairs stay balanced.
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628657.app675029.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list that the manager reports as unsaved is saved before the screen goes
		// out of view.
		if (playlistExpandable) {
			if (!Podcast26426_PlaylistManager.isSaved(Podcast26426.this)) {
				savePlaylist();
			}
		}
		// Cancels the latest sync; its doInBackground loop stops at the next track and
		// onPostExecute will not redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A requested bind is undone too, even before its connection arrives or after a
		// disconnect, and the flags are reset so the next onStart binds again.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		// The adapter drops the cache service before the unbind, so rows no longer query it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheTracker(null);
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views cached in fields are dropped, and the spinner is hidden, until the next onStart.
		trackTitleView = null;
		seekBar = null;
		hideLoadingIndicator();
	}

	@Override
	protected void setContentView() {
		// The layout must provide the recycler, seekbar, time_current, track_title and
		// contentAdLayout ids that this activity looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int targetColor) {
		// A color of -1 is ignored and the previous swatch color is kept.
		if (rgbColor != -1) {
			toolbarSwatchColor = rgbColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Uses the position stored when the request began; a denied or empty result does nothing,
		// and the pending slots are cleared for every request code.
		switch (requestCode) {
			case RC_RINGTONE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case RC_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case RC_ALARM_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemPosition = -1;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; otherwise the episode screen opens after any
		// interstitial ad, with the list passed through the manager's static current playlist.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast26426_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast26426_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.runAfterInterstitial(this, new AdLoader_Listener(this, intent));
		}
	}

	void onShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		showTrackInfoDialog(item, info);
	}

	void prepareTrackInfoDialog() {
		// Clearing both makes the progress dialog's cancel listener do nothing and stops a saved
		// state from restarting a fetch.
		pendingTrackTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Saved-playlist file used by load, expand and save requests to the manager.
	 */
	private static final String DEFAULT_SAVED_PLAYLIST_FILENAME = "Podcast26426_playlist.json";
	/**
	 * Group ids for context items; the item id holds the list position. The episode screen uses
	 * the same values as its context items' ids.
	 */
	private static final int MENU_SET_RINGTONE = 0x01;
	private static final int MENU_SET_NOTIFICATION = 0x02;
	private static final int MENU_SET_ALARM = 0x03;
	private static final int MENU_TRACK_INFO = 0x06;
	static final int MENU_DOWNLOAD_AND_PLAY = 0x0b;
	static final int MENU_DOWNLOAD_ONLY = 0x0c;
	static final int MENU_CANCEL_DOWNLOAD = 0x0d;
	static final int MENU_STREAM = 0x0e;
	static final int MENU_PLAY = 0x0f;
	static final int MENU_PAUSE = 0x10;
	static final int MENU_STOP = 0x11;
	static final int MENU_REWIND = 0x12;
	static final int MENU_DELETE = 0x13;
	private static final int MENU_SHARE = 0x04;
	/**
	 * Permission request codes passed to requestPermissions and matched in
	 * onRequestPermissionsResult; they share numbers with some menu groups, but the two are never
	 * compared with each other.
	 */
	private static final int RC_NOTIFICATION_PERMISSION = 0x02;
	private static final int RC_ALARM_PERMISSION = 0x03;
	private static final int RC_RINGTONE_PERMISSION = 0x01;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int PERMISSION_RESULT_WRITE_SETTINGS = 0x32;
	/**
	 * Managed dialog ids: the info dialog and the progress dialog whose preparation starts the
	 * info fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
}
