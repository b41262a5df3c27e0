/*
 * Plays a playlist through a ManagedMediaPlayer: screens bind to set the playlist and send action
 * intents, which onStartCommand routes to play, pause, stop, skip, previous or rewind. playTrack
 * picks a data source and prepares it asynchronously; onPrepared starts playback, and onCompletion
 * advances through the playlist. Every state change, track change, position tick and error goes
 * out as a broadcast in the default category, and the current track's entry in AudioCacheService
 * follows playback through the onMedia hooks. Audio focus is taken on start and given back on
 * stop.
 */
package com.mivorio.dev628657.app675029;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a ManagedMediaPlayer. The screens bind it to hand it their
 * playlist and start it with the actions below; it reports its state, position, track and errors
 * in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Mirrored into the playlist and broadcast by name on each change.
	 */
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	enum AudioFocus {
		NO_FOCUS,
		FOCUSED
	}

	/**
	 * Requests audio focus and pauses playback while another player holds it.
	 */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Read from the outer service at construction, so the helper is built only once the
		 * service has a context, in onCreate.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestAudioFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonAudioFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Every change other than a gain counts as a loss, whether it is transient or not.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocus.FOCUSED;
				// Only a pause that the loss of focus caused ends when focus comes back.
				if (resumeOnFocusGain && isPaused()) {
					startPlayback();
				}
			}
			else {
				audioFocus = AudioFocus.NO_FOCUS;
				if (isPlaying()) {
					// Passing false records that focus caused this pause, so the next gain resumes
					// it.
					pausePlayback(false);
				}
			}
		}
	}

	/**
	 * The same id is used to post and to cancel, so the one notification is replaced in place.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev628657.app675029.audio";

	PlaybackState playbackState = PlaybackState.Stopped;
	ManagedMediaPlayer player;
	AudioFocus audioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;
	/**
	 * Taken from a play intent's extra and echoed in each state broadcast.
	 */
	int playerType;
	/**
	 * -1 until a track is played, and again after a different playlist is set.
	 */
	int trackIndex = -1;
	private Playlist playlist;
	private boolean active;
	/**
	 * True only while the current track plays from its remote uri rather than from an asset or a
	 * cached file.
	 */
	private boolean streaming;
	private boolean resumeOnFocusGain;
	/**
	 * Milliseconds from SEEK_TO, applied at the next start and then cleared.
	 */
	private int pendingSeek;
	private String nowPlayingText;
	private AudioCacheService audioCacheService;
	/**
	 * Created with the service, so it posts to the thread that constructs it.
	 */
	private final Handler handler = new Handler();

	// The cache whose entry of the current track follows playback.
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The reference is null once the cache service has been collected; setCacheStatus and
			// onSeek check for null before use.
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheService = null;
		}
	};

	// Reports the position each second while playing.
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends by itself once playback leaves Playing; startPlayback posts it again.
			if (isPlaying()) {
				sendPosition(getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new ManagedMediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		audioFocusHelper = new AudioFocusHelper();
		// Binding creates the cache service if needed; the connection lasts until onDestroy
		// unbinds it.
		bindService(new Intent("com.mivorio.dev628657.app675029.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// The updater is removed before the player is released, as it reads the player's position.
		handler.removeCallbacks(positionUpdater);
		unbindService(cacheServiceConnection);
		player.release();
		if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper.abandonAudioFocus()) {
			audioFocus = AudioFocus.NO_FOCUS;
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only starts the service.
		if (intent != null) {
			String action = intent.getAction();
			// An unknown action, or none, changes nothing but still returns a start mode.
			if (getPlayAction().equals(action)) {
				playIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getSkipAction().equals(action)) {
				skipTrack();
			} else if (getPreviousAction().equals(action)) {
				previousTrack();
			} else if (getRewindAction().equals(action)) {
				rewindTrack();
			}
		}
		return isPlaying() ? getPlayMode() : getPauseMode();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	/**
	 * At a track's end the playlist's repeat mode picks the next track, or playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		sendError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	public Playlist getPlaylist() { return playlist; }

	/**
	 * Another playlist stops what the service plays.
	 */
	public void setPlaylist(Playlist playlist) {
		// A first playlist, or one that isSamePlaylist accepts, keeps the current track and state.
		if (this.playlist != null && !this.playlist.isSamePlaylist(playlist)) {
			stopPlayback();
			trackIndex = -1;
		}
		this.playlist = playlist;
	}

	/**
	 * A client that sets the service active has it keep a notification while it plays.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public String getPlayAction() { return "com.mivorio.dev628657.app675029.audio.action.PLAY"; }
	public String getPauseAction() { return "com.mivorio.dev628657.app675029.audio.action.PAUSE"; }
	public String getStopAction() { return "com.mivorio.dev628657.app675029.audio.action.STOP"; }
	public String getSkipAction() { return "com.mivorio.dev628657.app675029.audio.action.SKIP"; }
	public String getRewindAction() { return "com.mivorio.dev628657.app675029.audio.action.REWIND"; }
	public String getPreviousAction() { return "com.mivorio.dev628657.app675029.audio.action.PREVIOUS"; }

	/**
	 * @return the position in milliseconds, or -1 without a prepared player.
	 */
	public int getPosition() {
		return canSeek() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return canSeek() ? player.getDuration() : -1;
	}

	public boolean canSeek() {
		return player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO);
	}

	public void seekTo(int position) {
		if (canSeek()) {
			player.seekTo(position);
			// The new position is also stored as the track's progress in the cache.
			onSeek(getCurrentItem().uri, position);
			sendPosition(position);
		}
	}

	public boolean isPlaying() { return playbackState == PlaybackState.Playing; }
	public boolean isPaused() { return playbackState == PlaybackState.Paused; }
	public boolean isStopped() { return playbackState == PlaybackState.Stopped; }
	public boolean isStreaming() { return !isStopped() && streaming; }
	public boolean isLocalPlayback() { return !isStopped() && !streaming; }
	public PlaybackState getState() { return playbackState; }

	/**
	 * @return the track the service is on, or AudioItem.none().
	 */
	public AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getTrackAt(trackIndex) : null;
		return item != null ? item : AudioItem.none();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public boolean hasNowPlaying() { return nowPlayingText != null; }
	public String getNowPlayingText() { return nowPlayingText; }
	public int getPlayerType() { return playerType; }

	/**
	 * Plays the track of TRACK_INDEX (else the playlist's current one, else the first), from
	 * SEEK_TO. The track the service is already on resumes where it is.
	 */
	void playIntent(Intent intent) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Without the extra, the previous player type stays.
		playerType = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", playerType);
		int index = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", playlist.getCurrentIndex());
		// An index that isValidIndex rejects falls back to the first track.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// While preparing nothing is done, as onPrepared starts the track itself; when paused or
		// playing, it resumes.
		if (index == trackIndex && !isStopped()) {
			if (playbackState != PlaybackState.Preparing) {
				startPlayback();
			}
			return;
		}
		// A new track starts from SEEK_TO, or from 0 without the extra.
		pendingSeek = intent.getIntExtra("com.mivorio.dev628657.app675029.extra.SEEK_TO", 0);
		playTrack(index);
	}

	/**
	 * Loads a track: a cached copy from its file, an asset from the playlist's folder, anything
	 * else streamed from its uri. Playback starts once the player is prepared. The track that
	 * playback leaves goes through onMediaStop.
	 */
	void playTrack(int index) {
		handler.removeCallbacks(positionUpdater);
		if (!isStopped()) {
			// The track being left is marked STOPPED in the cache before the index moves.
			onMediaStop();
		}
		playlist.setCurrentIndex(index);
		trackIndex = index;
		AudioItem item = getCurrentItem();
		// Reset happens only when the player's state allows it.
		if (player.canPerform(ManagedMediaPlayer.Operation.RESET)) {
			player.reset();
			onMediaReset();
		}
		try {
			// A fresh map holds no entries, so nothing the cache service has recorded is consulted
			// here; for uri "shows/ep1.mp3" this is "ep1.mp3" in the cache directory.
			File cached = new File(new AudioCacheMap().getFilePath(item.uri));
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For folder "music" and uri "a.mp3" this opens "music/a.mp3"; without a folder,
				// the uri alone.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the descriptor to be closed once setDataSource has returned.
				fd.close();
			} else if (cached.exists()) {
				player.setDataSource(cached.getPath());
			} else {
				// A FILE track that is not in the cache is set from its uri but still counts as
				// local playback.
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
			onUrlLoaded(item.uri);
		} catch (IOException | RuntimeException e) {
			// No TRACK_CHANGED is sent for a track that failed to load, and sendError stops
			// playback.
			sendError(e.getMessage());
			return;
		}
		Intent intent = new Intent("com.mivorio.dev628657.app675029.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628657.app675029.extra.TRACK_INDEX", trackIndex);
		sendBroadcast(intent);
		// Preparing makes a play request for this track wait for onPrepared rather than start an
		// unprepared player.
		setPlaybackState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = new Intent("com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628657.app675029.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev628657.app675029.extra.PLAYER_TYPE", playerType);
		// The item travels as a Parcelable; with no track it is AudioItem.none().
		intent.putExtra("com.mivorio.dev628657.app675029.extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	/**
	 * Keeps the now-playing text, and shows it in the notification while a client has set the
	 * service active and it is not stopped.
	 */
	void updateNotification(String text) {
		nowPlayingText = text;
		Intent intent = new Intent("com.mivorio.dev628657.app675029.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (active && !isStopped()) {
			// Channels exist from Android O on; creating one that already exists changes nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			}
			manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
					.setSmallIcon(R.drawable.ic_play)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(text)
					.build());
		} else {
			manager.cancel(NOTIFICATION_ID);
		}
	}

	String getCurrentTitle() {
		return getCurrentItem().title;
	}

	/**
	 * Starts or resumes the prepared player, at the position a play request asked for.
	 */
	void startPlayback() {
		if (player.canPerform(ManagedMediaPlayer.Operation.START)) {
			// A seek of 0 is skipped, so playback starts where the player stands.
			if (pendingSeek > 0) {
				player.seekTo(pendingSeek);
			}
			pendingSeek = 0;
			// Playback starts even when the focus request is refused.
			updateAudioFocus();
			player.start();
			// A resume from Paused broadcasts Playing; an already Playing state sends nothing
			// more.
			if (playbackState != PlaybackState.Playing) {
				setPlaybackState(PlaybackState.Playing);
			}
			onMediaStart();
			// Removing before posting keeps a single update loop running.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
	}

	/**
	 * @param fromUser false when the loss of audio focus pauses, so that its return resumes.
	 */
	void pausePlayback(boolean fromUser) {
		if (player.canPerform(ManagedMediaPlayer.Operation.PAUSE)) {
			handler.removeCallbacks(positionUpdater);
			player.pause();
			// A user pause clears the flag, so a later focus gain does not resume playback.
			resumeOnFocusGain = !fromUser;
			setPlaybackState(PlaybackState.Paused);
			onMediaPause();
			sendPosition(getPosition());
			updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		}
	}

	void skipTrack() {
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	void previousTrack() {
		if (playlist != null && playlist.size() > 0) {
			// Plays whatever index moveToPrevious leaves current, even when it has not moved.
			playlist.moveToPrevious();
			playTrack(playlist.getCurrentIndex());
		}
	}

	void stopPlayback() {
		handler.removeCallbacks(positionUpdater);
		// Stop if the player allows it, else reset it when that is allowed; otherwise the player
		// is left as it is.
		if (player.canPerform(ManagedMediaPlayer.Operation.STOP)) {
			player.stop();
		} else if (player.canPerform(ManagedMediaPlayer.Operation.RESET)) {
			player.reset();
			onMediaReset();
		}
		if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper.abandonAudioFocus()) {
			audioFocus = AudioFocus.NO_FOCUS;
		}
		setPlaybackState(PlaybackState.Stopped);
		// Called even when playback was already stopped, so the current track is marked STOPPED
		// again.
		onMediaStop();
		// The state is Stopped by now, so updateNotification cancels the notification and only
		// keeps the no_track text.
		updateNotification(getString(R.string.no_track));
	}

	void rewindTrack() {
		seekTo(0);
	}

	/**
	 * Plays the url of the URL extra as a playlist of its own.
	 */
	void loadUrl(Intent intent) {
		String url = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.URL");
		if (url != null && url.length() > 0) {
			// A one-track playlist built from the url alone; setPlaylist stops current playback
			// unless isSamePlaylist accepts it.
			setPlaylist(new Playlist.PlaylistBuilder(url, url)
					.withTracks(new String[] { url }, new String[] { url }, null, null).build());
			pendingSeek = 0;
			playTrack(0);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pausePlayback(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			playIntent(intent);
		}
	}

	/**
	 * Takes the focus for playback unless it is held already.
	 */
	void updateAudioFocus() {
		// AUDIOFOCUS_GAIN asks for focus with no set end.
		if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN))
			audioFocus = AudioFocus.FOCUSED;
	}

	/**
	 * The start mode that onStartCommand returns while playing: restarted if killed.
	 */
	int getPlayMode() { return START_STICKY; }

	/**
	 * The start mode that onStartCommand returns while paused or stopped.
	 */
	int getPauseMode() { return START_NOT_STICKY; }

	private void sendPosition(int position) {
		Intent intent = new Intent("com.mivorio.dev628657.app675029.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra carries the track's uri, so receivers can tell whose position it is.
		intent.putExtra("com.mivorio.dev628657.app675029.extra.FILE", getCurrentItem().uri);
		intent.putExtra("com.mivorio.dev628657.app675029.extra.SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	/**
	 * Reports the error and leaves the player stopped.
	 */
	private void sendError(String message) {
		Intent intent = new Intent("com.mivorio.dev628657.app675029.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
		stopPlayback();
	}

	/**
	 * Marks the current track's cache entry with the status of its playback.
	 */
	private void setCacheStatus(CacheItem.CacheStatus status) {
		String uri = getCurrentItem().uri;
		// AudioItem.none() has an empty uri, so nothing is marked when there is no track.
		if (audioCacheService != null && uri.length() > 0) {
			audioCacheService.setStatus(uri, status);
		}
	}

	// Media events: the podcast's service keeps the current track's cache entry in step with them;
	// a subclass may handle them otherwise.
	protected void onUrlLoaded(String url) { }
	protected void onMediaReset() { }
	/**
	 * The status tells streaming from local playback by the flag that playTrack set.
	 */
	protected void onMediaStart() { setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING); }
	protected void onMediaPause() { setCacheStatus(CacheItem.CacheStatus.PAUSED); }
	protected void onMediaStop() { setCacheStatus(CacheItem.CacheStatus.STOPPED); }

	protected void onSeek(String url, long newPosition) {
		if (audioCacheService != null) {
			// The position narrows from long to int milliseconds.
			audioCacheService.setProgress(url, (int) newPosition);
		}
	}
}
