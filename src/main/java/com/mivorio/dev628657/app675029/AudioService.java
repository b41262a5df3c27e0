package com.mivorio.dev628657.app675029;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

// SKELETON: filled by the playback work (issue 3).
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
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

	static class AudioFocusHelper {
		boolean requestAudioFocus(int durationHint) {
			return false;
		}
	}

	PlaybackState playbackState = PlaybackState.Stopped;
	ManagedMediaPlayer player;
	AudioFocus audioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;
	int playerType;
	int trackIndex = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
	}

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setActive(boolean active) { }
	public String getPlayAction() { return "com.mivorio.dev628657.app675029.audio.action.PLAY"; }
	public String getPauseAction() { return "com.mivorio.dev628657.app675029.audio.action.PAUSE"; }
	public String getStopAction() { return "com.mivorio.dev628657.app675029.audio.action.STOP"; }
	public String getSkipAction() { return "com.mivorio.dev628657.app675029.audio.action.SKIP"; }
	public String getRewindAction() { return "com.mivorio.dev628657.app675029.audio.action.REWIND"; }
	public String getPreviousAction() { return "com.mivorio.dev628657.app675029.audio.action.PREVIOUS"; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public boolean canSeek() { return false; }
	public void seekTo(int position) { }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public boolean isLocalPlayback() { return false; }
	public PlaybackState getState() { return playbackState; }
	public AudioItem getCurrentItem() { return AudioItem.none(); }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public boolean hasNowPlaying() { return false; }
	public String getNowPlayingText() { return null; }
	public int getPlayerType() { return playerType; }
	void playIntent(Intent intent) { }
	void setPlaybackState(PlaybackState state) { }
	void updateNotification(String text) { }
	String getCurrentTitle() { return null; }
	void startPlayback() { }
	void pausePlayback(boolean fromUser) { }
	void skipTrack() { }
	void stopPlayback() { }
	void rewindTrack() { }
	void loadUrl(Intent intent) { }
	void pauseIfPlaying() { }
	void playIfPaused(Intent intent) { }
	void updateAudioFocus() { }
	int getPlayMode() { return 0; }
	int getPauseMode() { return 0; }
	protected void onUrlLoaded(String url) { }
	protected void onMediaReset() { }
	protected void onMediaStart() { }
	protected void onMediaPause() { }
	protected void onMediaStop() { }
	protected void onSeek(String url, long newPosition) { }
}
