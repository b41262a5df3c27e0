/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and onStop saves the cache file and undoes all of it, so the service fields
 * are null while the screen is stopped. The shown episode is playlist.getTrackAt(trackIndex); the
 * playlist comes from Podcast26426_PlaylistManager or from the service, and showTrack fills the
 * views, then syncs the status line, seek bar and menu items. Playback requests go to AudioService
 * as intents carrying the track index and player type 2. Broadcasts from the services keep the
 * seek bar, status text, blinking time and download menu in step with what the services are doing.
 */
package com.mivorio.dev628657.app675029;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. The hooks below tell MivorioActivity that this is a detail
 * activity with a toolbar, which layout to inflate, and which class-name array lists its parent
 * screens.
 */
public class Podcast26426_Episode extends MivorioActivity {
	/**
	 * Shared by every instance because it is static. When false, onPrepareOptionsMenu hides the
	 * download items and the context menu leaves out the two download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached, passing the "material" key.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
	/**
	 * Set from the binder in onServiceConnected. It is null before the first connection, after
	 * onServiceDisconnected and after onStop, so most code tests it or goes through
	 * isPlaylistActive or isCurrentTrackLoaded before using it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * True between onServiceConnected of the cache connection and onStop or a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Set just before bindService in onStart, so a second onStart that runs before the connection
	 * arrives does not bind a second time. onStop clears it together with cacheBound.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Flipped on each blinker tick; the tick shows the current time when this is true and hides it
	 * when false, which makes the label blink while paused.
	 */
	private boolean blinkOn;
	/**
	 * Last background colour from onToolbarSwatchReady other than -1. It is painted behind the
	 * player controls and the episode header.
	 */
	private int toolbarColor;

	/**
	 * Stays -1 until onCreate finds the list screen, Podcast26426, in the class list.
	 */
	int classIndex = -1;
	/**
	 * Shared playlist whose entry at trackIndex is shown. When it matches the service's playlist,
	 * the connection callback replaces it with the service's own instance, so current index and
	 * playback state are read from that object.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. Only showTrack changes it, and only when the playlist has an
	 * item at the new index. It is saved under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * These four menu items are null until onCreateOptionsMenu runs; updateGotoTrackItem,
	 * updateDownloadMenu and onPrepareOptionsMenu check them before changing visibility.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Found lazily by the download receivers the first time a progress, cancel, error or finished
	 * broadcast arrives for the shown episode.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Controls whether the share action is forced onto the toolbar or removed from the options
	 * menu.
	 */
	private boolean shareEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Play source that the play button and the Play context item use. onStart overwrites it from
	 * PodcastPreferences, so a changed preference takes effect on the next start.
	 */
	private PlaySource playbackMode = PlaySource.STREAM;
	/**
	 * Created with the constructing thread's looper; the DELETED handler uses it to restore the
	 * normal status text 4500 ms after showing the "deleted" message.
	 */
	private final Handler uiHandler = new Handler();
	// 0xDFFFFFFF, translucent white
	private int toolbarIconColor = -536870913;
	/**
	 * True while audioServiceConnection holds a live AudioService.
	 */
	private boolean serviceBound;
	/**
	 * Set before any bindService on the audio connection, in onStart or startAndBindService, and
	 * cleared in onStop. Together with serviceBound it keeps onStart from binding twice.
	 */
	private boolean serviceBindRequested;

	/**
	 * Both listeners are kept as fields so that updatePlayPauseButtons can swap the one attached
	 * to buttonsView between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one the service already holds. Either the service
	 * gets ours, we adopt the service's, or, when we have none, the service's playlist is taken if
	 * it belongs to this screen.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from a reference held by the binder. If get() yields null, nothing
			// else in this callback runs and serviceBound stays false.
			audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				// Draws the live position at once, so the bar is right before any POSITION_CHANGED
				// broadcast arrives.
				refreshPlaybackUi();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is simply replaced by ours, and the
					// service is tagged with player type 2 so this screen's receiver accepts its
					// state broadcasts.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (!playlist.isSamePlaylist(servicePlaylist)) {
						// A different playlist in the service is replaced only when it is not
						// preparing, playing or paused. This keeps an episode from another list
						// running instead of cutting it off.
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						// Same playlist: take the service's instance so that getCurrentIndex and
						// playbackState reflect what the service is doing.
						playlist = servicePlaylist;
					}
					// Rebuilds the options menu so the "go to current track" item can reflect the
					// playlist just settled on.
					supportInvalidateOptionsMenu();
					// When the service is paused on the very episode shown here, the current time
					// starts blinking straight away instead of waiting for the next state
					// broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null && trackItem.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// No playlist yet: adopt the service's playlist only if it is non-empty, of
					// player type 2, and this class name equals its name or contains its
					// className. Then show its current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						String currentClass = Podcast26426_Episode.this.getClass().getName();
						if (currentClass.equals(servicePlaylist.name) || currentClass.contains(servicePlaylist.className)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// After binding to the cache service, loads this screen's cache file and restores the
		// status and saved position of the shown episode.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCache != null) {
				// The same file name is written by onStop, and AudioCacheServiceReceiver reacts to
				// a LOADED broadcast only for this name.
				audioCache.loadCache("Podcast26426_cache.dat");
				if (playlist != null) {
					AudioItem trackItem = playlist.getTrackAt(trackIndex);
					if (trackItem != null) {
						refreshCacheStatus(trackItem.uri);
						if (audioService != null) {
							// When the service is already on this exact track, refreshPlaybackUi
							// and progressUpdater show the live position. A stored position would
							// then overwrite it, so it is restored only for other tracks, or when
							// no service is bound.
							boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.trackIndex == trackIndex;
							if (!sameTrack) {
								restoreCachedProgress(trackItem.uri);
							}
						} else {
							restoreCachedProgress(trackItem.uri);
						}
					}
					// The download, cancel and delete items depend on cache state, which is only
					// known now.
					updateDownloadMenu();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Each tick toggles the current-time label's visibility. startBlinking posts the tick with the
	 * handler's interval and stopBlinking removes it.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Moves the seek bar along while the current track is playing
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Runs only while the service is playing or paused. It posts itself again every 1000
			// ms only while playing, so a pause or stop ends the chain; refreshPlaybackUi starts
			// it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;
				// The bar is moved only when the service plays the shown track; while another
				// episode plays, the bar keeps this episode's saved position.
				if (sameTrack) {
					int position = audioService.getPosition();
					// A position of zero or below is shown as 0:00 with the bar at zero.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Receives AudioService broadcasts and maps them onto the bar, the time labels, the play and
	 * pause buttons and the status line. It is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev628657.app675029.extra.CURRENT_ITEM");
				// A state change is applied only when it comes from player type 2, the playlist's
				// current index is the shown track, and the broadcast item is that same playlist
				// item. Any other state change resets the controls to idle.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {

					// Enum.valueOf throws when the STATE extra is missing or names no
					// PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlinking();
						// Shows the cache's own status, such as streaming, when it has one; a NONE
						// status falls back to PLAYING through getCacheStatus.
						updateStatusText(getCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						updateStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						updateStatusText(getCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem bufferItem = playlist.getTrackAt(trackIndex);
							if (bufferItem != null && bufferItem.isDownloadable()
									&& (audioCache == null || !audioCache.isCached(bufferItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Once playback starts, the service's current track may differ from the one
					// shown, so the go-to item is rechecked.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// A state change for another track or player type means this screen's track is
					// not the active one, so the bar goes to zero and play is shown.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev628657.app675029.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILE");
				// The FILE extra is compared with the shown episode's URL; isCurrentEpisode
				// rejects null or empty strings.
				if (isCurrentEpisode(filePath)) {
					int position = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.SEEK_POSITION", 0);
					SeekBar sb = getSeekBar();
					if (sb != null) {
						sb.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCache != null) {
						// Stores every reported position, so the cache holds a resume point that
						// restoreCachedProgress and refreshPlaybackUi read later.
						audioCache.setProgress(filePath, position);
					}
				}
			} else if ("com.mivorio.dev628657.app675029.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("com.mivorio.dev628657.app675029.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. Any index other than the shown one is passed to
				// showTrack, which leaves the screen unchanged when the playlist has no item
				// there.
				int newIndex = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev628657.app675029.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts. Each branch acts only when the FROM_URI extra is
	 * non-empty and equals the shown episode's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentItemUrl())) {
					long current = intent.getLongExtra("com.mivorio.dev628657.app675029.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev628657.app675029.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows "x of y" and the progress bar is sized.
					// A total of 0 means the size is unknown, so only the downloaded amount is
					// shown and the bar is left as it was.
					if (total > 0L) {
						setStatusText(TimeFormatter.formatProgressText(context, current, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same formatSize, so max and progress share
						// one scale. If they come out as 40 and 100 the bar is visible; once
						// progress reaches max (100 of 100) the bar is hidden.
						int progress = TimeFormatter.formatSize(current);
						int max = TimeFormatter.formatSize(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatProgressText(context, current,
								context.getString(R.string.downloading_x_bytesize)));
					}
					// Called on each progress broadcast, but it only invalidates the menu when an
					// item's visibility actually changes.
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String itemUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentItemUrl())) {
					// A cancelled download hides the progress bar and updates the download menu.
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.ERROR".equals(action)) {
				String itemUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentItemUrl())) {
					String error = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown inside the error_message format; without
					// one, the generic ERROR label is shown.
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts about loading, downloading, deleting and status
	 * changes. Every branch except LOADED acts only for the shown episode's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
				// Only a load of this screen's own cache file affects the menu; loads of other
				// screens' files are ignored.
				if (filename != null && filename.equals("Podcast26426_cache.dat")) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentItemUrl())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev628657.app675029.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadedUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (downloadedUrl != null && downloadedUrl.length() > 0 && downloadedUrl.equals(getCurrentItemUrl())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
					if (!autoPlay) {
						updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCache != null && downloadedUrl != null && playlist != null) {
							// The service position, or -1 when unbound, decides what is stored.
							// With a position, it is stored along with the status; with -1, only
							// the status is recorded and any stored progress stays as it was.
							int pos = audioService != null ? audioService.getPosition() : -1;
							if (pos != -1) {
								audioCache.setProgress(downloadedUrl, pos, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCache.setStatus(downloadedUrl, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					} else {
						// Autoplay path: status and cache entry are marked PLAYING, then a PLAY
						// intent for the shown track and player type 2 is started and bound like a
						// user tap.
						Intent playIntent = new Intent("com.mivorio.dev628657.app675029.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						updateStatusText(CacheItem.CacheStatus.PLAYING);
						if (audioCache != null && downloadedUrl != null && playlist != null) {
							int pos = audioService != null ? audioService.getPosition() : -1;
							if (pos != -1) {
								audioCache.setProgress(downloadedUrl, pos, CacheItem.CacheStatus.PLAYING);
							} else {
								audioCache.setStatus(downloadedUrl, CacheItem.CacheStatus.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
						startAndBindService(playIntent);
					}
				}
			} else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.CANCELLED".equals(action)) {
				String cancelledUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (cancelledUrl != null && cancelledUrl.length() > 0 && cancelledUrl.equals(getCurrentItemUrl())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR".equals(action)) {
				String errorUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (errorUrl != null && errorUrl.length() > 0 && errorUrl.equals(getCurrentItemUrl())) {
					String error = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other branches, this one reads the URL from the FILE extra. valueOf
				// throws if STATUS names no CacheStatus constant.
				String itemUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILE");
				if (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentItemUrl())) {
					String statusValue = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.STATUS");
					if (statusValue != null) {
						CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusValue);
						updateStatusText(newStatus);
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev628657.app675029.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedUrl = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
				if (deletedUrl != null && deletedUrl.length() > 0 && deletedUrl.equals(getCurrentItemUrl())) {
					// The "deleted" text shows briefly; 4500 ms later it is replaced with the real
					// status, and a long toast confirms the deletion.
					setStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								// A playing or paused service wins over the cache status. With
								// neither service nor cache bound, only the menu is refreshed and
								// the "deleted" text stays.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (audioCache != null) {
										updateStatusText(audioCache.getStatus(getCurrentItemUrl()));
									}
								} else if (audioCache != null) {
									updateStatusText(audioCache.getStatus(getCurrentItemUrl()));
								}
								updateDownloadMenu();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast26426_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Shared by the play button and, while not playing, by buttonsView; it plays using the
	 * preferred source.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playEpisode(playbackMode);
		}
	}

	/**
	 * Shared by the pause button and, while playing, by buttonsView. pausePlayback ignores taps
	 * when the service is on another track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared checker with the "material" key.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array that onCreate searches when it works out classIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Podcast26426.MENU_DOWNLOAD_AND_PLAY:
			if (audioCache != null) {
				// The third argument requests autoplay, matching the AUTOPLAY extra of true in the
				// intent fallback. The DOWNLOADED broadcast then starts playback.
				audioCache.download(getCurrentItemUrl(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", getCurrentItemUrl());
				downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			return true;
		case Podcast26426.MENU_DOWNLOAD_ONLY:
			if (audioCache != null) {
				audioCache.download(getCurrentItemUrl(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", getCurrentItemUrl());
				downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case Podcast26426.MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache; there is no intent fallback.
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentItemUrl());
			}
			return true;
		case Podcast26426.MENU_STREAM:
			// Streams regardless of the preferred play mode.
			playEpisode(PlaySource.STREAM);
			return true;
		case Podcast26426.MENU_PLAY:
			playEpisode(playbackMode);
			return true;
		case Podcast26426.MENU_PAUSE:
			// Pauses only when the service's playlist and track index match the shown episode.
			if (isCurrentTrackLoaded()) {
				pausePlayback();
			}
			return true;
		case Podcast26426.MENU_STOP:
			// Stop is sent only when the service holds this playlist, whichever track it is on.
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev628657.app675029.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		case Podcast26426.MENU_REWIND:
			if (isPlaylistActive()) {
				// Rewinds the service and stores 0 for the playlist's current item. The bar is
				// reset only when the shown episode is that current item, so rewinding while
				// another track plays leaves this bar alone.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackLoaded()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case Podcast26426.MENU_DELETE:
			if (audioCache != null) {
				// Deleting sends a DELETED broadcast, handled in AudioCacheServiceReceiver, which
				// updates status and menu.
				audioCache.deleteCachedFile(getCurrentItemUrl());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", getCurrentItemUrl());
				startService(deleteIntent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26426_activity_title);
		// The play, pause and surrounding buttons get click listeners and are registered for the
		// context menu, so a long press opens the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Finds the list screen's position in activity_000_classes by prefixing each entry with the
		// package name. classIndex stays -1 when no entry matches.
		if (classIndex == -1) {
			int parentIndex = 0;
			int[] parentArrayIds = new int[]{R.array.activity_000_classes};
			classIndex = -1;
			outerLoop: while (true) {
				// Only one array is listed, so the outer loop stops once parentIndex passes zero.
				if (parentIndex > 0) break;
				String[] classNames = getResources().getStringArray(parentArrayIds[parentIndex]);
				String packagePrefix = getPackageName() + ".";
				int classCount = classNames.length;
				int idx = 0;
				while (true) {
					if (idx >= classCount) {
						break outerLoop;
					}
					String className = classNames[idx];
					// With a package name of com.mivorio.dev628657.app675029, an entry
					// "Podcast26426" gives a full match and its position becomes classIndex.
					if (("com.mivorio.dev628657.app675029.Podcast26426").equals(packagePrefix + className)) {
						classIndex = idx;
						break outerLoop;
					}
					idx++;
				}
			}
		}
		if (savedInstanceState != null) {
			// The restored index is kept even when no playlist exists yet; onStart then shows it
			// once the playlist is fetched from the manager.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1, and showTrack leaves the screen as it is
				// when there is no item at that index.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26426_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		// Fills the contentAdLayout container with a content ad.
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to take the icon colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem currentItem = playlist.getTrackAt(trackIndex);
				// A downloadable episode not yet cached gets download, cancel, stream, pause and
				// stop as they apply. Otherwise the service state chooses play, pause and stop.
				// With no service bound, only Play is offered.
				if (currentItem != null && currentItem.isDownloadable() && !audioCache.isCached(getCurrentItemUrl())) {
					if (downloadEnabled && canDownload(getCurrentItemUrl())) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, Podcast26426.MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentItemUrl())) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					String url = getCurrentItemUrl();
					CacheItem.CacheStatus status;
					// Stream is offered unless the cache already reports this URL as streaming,
					// downloading, downloaded, playing or paused.
					if (audioCache != null && (status = audioCache.getStatus(url)) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_STREAM, R.string.audio_context_menu_stream);
					}
					// Pause and Stop need the service to be on this exact track; the playing or
					// paused checks then decide which appear.
					if (isCurrentTrackLoaded() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackLoaded() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackLoaded() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, Podcast26426.MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackLoaded() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, Podcast26426.MENU_PLAY, R.string.audio_context_menu_play);
				}
				// Rewind appears only when the bar is past zero.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, Podcast26426.MENU_REWIND, R.string.audio_context_menu_rewind);
				}
				// Delete appears whenever the file is cached, whichever branch ran above.
				if (audioCache.isCached(getCurrentItemUrl())) {
					addMenuItemIfMissing(menu, Podcast26426.MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast26426_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.download:
			if (audioCache != null) {
				// Download only, with no autoplay, the same as MENU_DOWNLOAD_ONLY.
				audioCache.download(getCurrentItemUrl(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", getCurrentItemUrl());
				downloadIntent.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentItemUrl());
			}
			return true;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentItemUrl());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", getCurrentItemUrl());
				startService(deleteIntent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackLoaded()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev628657.app675029.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		case R.id.share: {
			// Builds "title (album, artist, date) uri" from the fields present. For title "Ep",
			// album "A", artist "B" and a parsable date this gives "Ep (A, B, <short date>) uri".
			// With only artist and date it gives "Ep (B, <date>) uri"; with none of the three it
			// gives "Ep uri". A date DateParser cannot parse is left out.
			String shareText = "";
			String shareTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem shareItem = playlist.getTrackAt(trackIndex);
				if (shareItem != null) {
					String itemTitle = shareItem.title;
					String author = shareItem.album;
					String publisher = shareItem.artist;
					String pubDate = shareItem.date;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasPublisher = publisher != null && publisher.length() > 0;
					boolean hasPubDate = pubDate != null && pubDate.length() > 0;
					if (hasAuthor || hasPublisher || hasPubDate) {
						String details = itemTitle + " (";
						if (hasAuthor) {
							details = details + author;
							if (hasPublisher) {
								details = details + ", " + publisher;
							}
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasPublisher) {
							details = details + publisher;
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasPubDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								details = details + DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						itemTitle = details + ")";
					}
					shareText = itemTitle + " " + shareItem.uri;
				}
			} else {
				// Without a playlist, only the activity title is shared.
				shareText = shareTitle;
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			// The text is wrapped in the listening_to format string and sent as plain text to
			// whichever app the chooser offers.
			shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
			startActivity(shareIntent);
			return true;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.goto_current_track:
			// Jumps to the playlist's current track; an index of -1, or having no playlist, shows
			// a toast instead.
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(sameAsPlaying && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download needs a downloadable, uncached episode whose status allows a new download.
		// Cancel needs one that is queued or downloading, and delete needs a cached file. Without
		// cache, playlist or downloadEnabled, all three are hidden.
		if (downloadEnabled && audioCache != null && playlist != null) {
			String currentUrl = getCurrentItemUrl();
			AudioItem currentItem = playlist.getTrackAt(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isDownloadable();
			boolean inCache = audioCache.isCached(currentUrl);
			boolean showDownload = downloadable && !inCache;
			if (downloadItem != null) {
				downloadItem.setVisible(showDownload && canDownload(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(downloadable && audioCache.isCached(getCurrentItemUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same "Track" key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast26426_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Read again on every start so a changed preference in PodcastPreferences applies when
		// returning from it.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START intent is only bound, not started. It carries player type 2 so the service
			// knows which kind of player this screen is.
			Intent startIntent = new Intent("com.mivorio.dev628657.app675029.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so every start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628657.app675029.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Returns early while the service is still unbound; onServiceConnected calls it again once
		// the binding completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Persists this screen's cache file, through the bound cache if present and otherwise with
		// a SAVE_CACHE intent that starts the service.
		if (audioCache != null) {
			audioCache.saveCache("Podcast26426_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev628657.app675029.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", "Podcast26426_cache.dat");
			startService(saveIntent);
		}
		if (serviceBound) {
			// Flags are reset along with the unbind so that the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Dropping these view references makes setStatusText, getSeekBar and the other helpers
		// look them up again after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 keeps the current colours. The text colour goes to applyToolbarColor,
		// where -1 means using the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
		// Skips the id if the menu already has an item with it.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}

	private SeekBar getSeekBar() {
		// Found lazily. onStop nulls it, so the next call looks it up again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void playEpisode(PlaySource playSource) {
		// Does nothing without a playlist or when trackIndex is not valid in it. Otherwise the
		// service is given this playlist and marked active before the play source is chosen.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem trackItem = playlist.getTrackAt(trackIndex);
		if (trackItem == null) {
			return;
		}
		// Local files and remote-only items are played directly. Other items go through the cache:
		// a cached file plays from disk; otherwise STREAM mode streams, and any other mode
		// downloads with autoplay if the status allows it.
		if (!trackItem.isLocalFile() && !trackItem.isRemoteOnly()) {
			if (!trackItem.isStreamOnly() && trackItem.isDownloadable()) {
				if (audioCache != null) {
					if (audioCache.isCached(trackItem.uri)) {
						Intent playIntent = new Intent("com.mivorio.dev628657.app675029.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
						// The bar's position is sent as SEEK_TO and also stored in the cache, so
						// playback resumes where the bar shows and the resume point survives a
						// restart.
						int seekPosition = getSeekProgress();
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.SEEK_TO", seekPosition);
						audioCache.setProgress(trackItem.uri, seekPosition);
						// If the service is already streaming this episode, the status says
						// STREAMING even though the file is now cached.
						if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							updateStatusText(CacheItem.CacheStatus.STREAMING);
						} else {
							updateStatusText(CacheItem.CacheStatus.PLAYING);
						}
						startAndBindService(playIntent);
					} else if (playSource == PlaySource.STREAM) {
						Intent playIntent = new Intent("com.mivorio.dev628657.app675029.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekProgress();
						playIntent.putExtra("com.mivorio.dev628657.app675029.extra.SEEK_TO", seekPosition);
						audioCache.setProgress(trackItem.uri, seekPosition);
						// If the service already plays this episode from a local file, the status
						// stays PLAYING instead of STREAMING.
						if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().uri)
								&& audioService.isLocalPlayback()) {
							updateStatusText(CacheItem.CacheStatus.PLAYING);
						} else {
							updateStatusText(CacheItem.CacheStatus.STREAMING);
						}
						startAndBindService(playIntent);
					} else if (canDownload(trackItem.uri)) {
						String url = trackItem.uri;
						if (url != null && url.length() > 0) {
							// No download is attempted without external storage; a toast explains
							// why.
							if (NetworkUtils.isExternalStorageAvailable()) {
								audioCache.setProgress(trackItem.uri, getSeekProgress());
								// Autoplay is requested, so the cache's DOWNLOADED broadcast later
								// starts playback through AudioCacheServiceReceiver. A false
								// return means the download could not be queued.
								boolean queued = audioCache.download(url, false, true);
								if (!queued) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// Without a bound cache, a downloadable episode cannot be played here, and the
					// user is told.
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Intent playIntent = new Intent("com.mivorio.dev628657.app675029.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", 2);
			// Direct playback also resumes from the bar position and stores it, the same as the
			// cached path.
			int seekPosition = getSeekProgress();
			playIntent.putExtra("com.mivorio.dev628657.app675029.extra.SEEK_TO", seekPosition);
			if (audioCache != null) {
				audioCache.setProgress(trackItem.uri, seekPosition);
			}
			updateStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBindService(playIntent);
		}
	}

	private void showTrack(int index) {
		// Fills the header, description and controls for the item at index, then syncs status,
		// bar, menus and buttons with the service. Nothing changes when there is no playlist or no
		// item at that index.
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getTrackAt(index);
		if (item != null) {
			// trackIndex changes only here and only for an existing item, so later lookups by
			// trackIndex find this item.
			trackIndex = index;
			String title = item.title;
			String description = item.description;
			String pubDate = item.date;
			String timeSpan = null;
			boolean hasPubDate = pubDate != null && pubDate.length() > 0;
			if (hasPubDate) {
				Date dateObj = DateParser.parse(pubDate);
				Date now = new Date();
				if (dateObj != null) {
					// Relative time with minute resolution, for example "5 min. ago". A
					// date that fails to parse is shown as the raw text.
					timeSpan = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					timeSpan = pubDate;
				}
			}
			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(title);
			}
			TextView trackText = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				int totalTracks = playlist.size();
				// The label is one-based: index 0 in a playlist of 12 reads as "1 of 12" through
				// x_of_y.
				String trackLabel = getString(R.string.x_of_y, trackIndex + 1, totalTracks);
				if (trackText != null) {
					trackText.setText(trackLabel);
					trackText.setVisibility(View.VISIBLE);
				}
			} else if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
			TextView dateText = (TextView) findViewById(R.id.date_text);
			if (timeSpan != null && timeSpan.length() > 0) {
				if (dateText != null) {
					dateText.setText(timeSpan);
					dateText.setVisibility(View.VISIBLE);
				}
			} else if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null) {
				if (description != null) {
					descriptionText.setText(description);
				} else {
					descriptionText.setText(getString(R.string.no_description));
				}
			}
			String artist = "";
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			if (artist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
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
			// Cache status is shown first, and then the saved position if above zero. The service
			// state applied further down can override both.
			refreshCacheStatus(item.uri);
			restoreCachedProgress(item.uri);
			// The bar's max is item.duration scaled by 1000, so a duration of 1800 gives a max of
			// 1,800,000. Items without a positive duration keep the previous max and total label.
			if (item.duration > 0) {
				setTotalTimeText(TimeFormatter.formatDuration(item.duration));
				SeekBar sb = getSeekBar();
				if (sb != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}
			updateGotoTrackItem();
			updateDownloadMenu();
			// Applies the same state-to-status mapping as the STATE_CHANGED broadcast, so opening
			// a track shows the service's state without waiting for a broadcast.
			if (audioService != null) {
				updatePlayPauseButtons(audioService.isPlaying());
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Playing) {
					refreshPlaybackUi();
					stopBlinking();
					updateStatusText(getCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING));
				} else if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
					updateStatusText(CacheItem.CacheStatus.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					updateStatusText(getCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED));
				} else if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem currentPlaylistItem = playlist.getTrackAt(trackIndex);
						if (currentPlaylistItem != null && currentPlaylistItem.isDownloadable()
								&& (audioCache == null || !audioCache.isCached(currentPlaylistItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			new StringBuilder("Podcast (").append(ActivityHelper.getActivityTitle(this, classIndex))
					.append(")");
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void updateStatusText(CacheItem.CacheStatus status) {
		// STOPPED and READY clear the line; every other status shows its own label from
		// CacheStatus.getLabel.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private CacheItem.CacheStatus getCacheStatus(String url, CacheItem.CacheStatus defaultStatus) {
		// Prefers the cache's status and falls back to defaultStatus when the cache is unbound or
		// reports NONE. NONE with a default of PLAYING yields PLAYING, while DOWNLOADED is
		// returned as is.
		CacheItem.CacheStatus status = audioCache != null ? audioCache.getStatus(url) : CacheItem.CacheStatus.NONE;
		return status == CacheItem.CacheStatus.NONE ? defaultStatus : status;
	}

	private void resetSeekBar() {
		// Moves the bar to zero and the current time to 0:00. It is used when playback stops or
		// the service moves to another track.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void refreshCacheStatus(String url) {
		// Does nothing without a bound cache, leaving the status line as it was.
		if (audioCache != null) {
			updateStatusText(audioCache.getStatus(url));
		}
	}

	private void updateGotoTrackItem() {
		// Shows "go to current track" only when the service holds this playlist, a track is shown,
		// and the playlist's current index differs from it. The menu is invalidated only when
		// visibility actually flips.
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (currentVisible != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrackLoaded() {
		// True when the service holds this playlist and is on the shown track; isPlaylistActive
		// below drops the track check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private String getCurrentItemUrl() {
		// Returns "" without a playlist or a shown track. isCurrentEpisode rejects empty strings,
		// so "" never matches a broadcast.
		AudioItem item = playlist != null ? playlist.getTrackAt(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	private int getSeekProgress() {
		// Returns 0 when the bar cannot be found, so playback then starts from the beginning.
		SeekBar sb = getSeekBar();
		return sb != null ? sb.getProgress() : 0;
	}

	private void refreshPlaybackUi() {
		// Always looks the bar up again and returns early when it is missing or the service is
		// unbound. For the live track it shows the service position and duration and starts
		// progressUpdater; otherwise it shows the cache's saved position.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		// Live values are used only when the service can seek and is on the shown track. The bar's
		// max is then the service duration instead of the item duration set in showTrack.
		if (audioService.canSeek() && isCurrent) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTimeText(TimeFormatter.formatTime(duration));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			// With no cache or no item, the bar goes to zero and the time label is left as it was.
			AudioItem trackItem = playlist != null ? playlist.getTrackAt(trackIndex) : null;
			if (audioCache != null && trackItem != null) {
				int savedPosition = audioCache.getProgress(trackItem.uri);
				if (savedPosition > 0) {
					seekBar.setProgress(savedPosition);
					setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Only drags by the user seek. Programmatic setProgress from progressUpdater or the
			// receivers does not loop back into seekTo.
			public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;
					// The service seeks only for the shown track, but the new position is stored
					// either way. Dragging on a track that is not playing therefore sets the
					// resume point that playEpisode later sends as SEEK_TO.
					if (sameTrack) {
						audioService.seekTo(value);
					}
					setCurrentTimeText(TimeFormatter.formatTime(value));
					if (audioCache != null) {
						audioCache.setProgress(getCurrentItemUrl(), value);
					}
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Pause is shown only when the service is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible, and a tap on the surrounding buttons view does
		// what the visible button would do.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void startAndBindService(Intent intent) {
		// The service is started as well as bound, so playback can go on after onStop unbinds.
		// Binding happens here only if not already bound; otherwise the controls are simply
		// redrawn.
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private void applyToolbarColor(int iconColor) {
		// -1 means the colour is resolved from the toolbar theme attribute. If that attribute does
		// not resolve, the previous colour is kept, which starts as the translucent white set
		// above.
		if (iconColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarIconColor = ThemeUtils.toColorInt(ThemeUtils.resolveThemeValue(this, themeResId));
			}
		} else {
			toolbarIconColor = iconColor;
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			// SRC_IN recolours every opaque pixel of the play and pause icons in the chosen colour
			// while keeping their shapes.
			playImg.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(toolbarIconColor);
		}
		TextView statusLabel = (TextView) findViewById(R.id.status_text);
		if (statusLabel != null) {
			statusLabel.setTextColor(toolbarIconColor);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(toolbarIconColor);
		}
		TextView trackLabel = (TextView) findViewById(R.id.track_text);
		if (trackLabel != null) {
			trackLabel.setTextColor(toolbarIconColor);
		}
		TextView dateLabel = (TextView) findViewById(R.id.date_text);
		if (dateLabel != null) {
			dateLabel.setTextColor(toolbarIconColor);
		}
	}

	// Starts blinking the current time while paused
	private void startBlinking() {
		// The running flag stops a second call from posting another tick while one is already
		// pending.
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.tick, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Removes pending ticks and makes the time visible again, so the label is not left hidden
		// mid-blink. It does nothing until the time label has been found.
		if (blinker != null && currentTimeText != null) {
			blinker.handler.removeCallbacks(blinker.tick);
			blinker.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean canDownload(String url) {
		// A new download is allowed unless the URL is queued, downloading, downloaded or playing;
		// without a bound cache the answer is false.
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(url);
			return status != CacheItem.CacheStatus.QUEUED
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING;
		}
		return false;
	}

	private boolean isQueuedOrDownloading(String url) {
		// Used to offer Cancel; false without a bound cache.
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(url);
			return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}
		return false;
	}

	private boolean isCurrentEpisode(String url) {
		// Null and empty URLs never match, so broadcasts without a URL are ignored even when no
		// track is shown.
		return url != null && url.length() > 0 && url.equals(getCurrentItemUrl());
	}

	private void pausePlayback() {
		// Pausing acts only when the service is on the shown track. The cache status is set to
		// PAUSED before the PAUSE intent, so the status line and the cache agree.
		if (audioService == null || playlist == null) {
			return;
		}
		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		if (isCurrent) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev628657.app675029.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	private void restoreCachedProgress(String url) {
		// Only a positive saved position is applied; 0 or no entry leaves the bar and time label
		// as they were.
		if (audioCache != null) {
			int savedPosition = audioCache.getProgress(url);
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
			}
		}
	}

	private void updateDownloadMenu() {
		// Brings the three download items in line with the cache state and invalidates the options
		// menu at most once, and only when some visibility actually changed.
		boolean needsInvalidate = false;
		if (audioCache == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		} else {
			String url = getCurrentItemUrl();
			AudioItem currentItem = playlist.getTrackAt(trackIndex);
			boolean showDownloadButton = currentItem != null && currentItem.isDownloadable()
					&& !audioCache.isCached(url);
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean shouldShow = showDownloadButton && canDownload(url);
				if (currentVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the status is DOWNLOADING, while
				// onPrepareOptionsMenu also counts QUEUED.
				boolean shouldShow = showDownloadButton
						&& (audioCache != null
						&& audioCache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
				if (currentVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean shouldShow = currentItem != null && currentItem.isDownloadable()
						&& audioCache.isCached(getCurrentItemUrl());
				if (currentVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
}
