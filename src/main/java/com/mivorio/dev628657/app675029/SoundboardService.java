/*
 * Audio service for a soundboard, built on AudioService. Intents with its action strings are
 * dispatched in onStartCommand to play, pause, skip, stop, rewind, load a URL, or conditionally
 * pause or resume. A play request while a sound is playing first seeks back to zero, so the sound
 * restarts. It requests transient audio focus that lets other apps duck, and its media event hooks
 * do nothing.
 */
package com.mivorio.dev628657.app675029;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	// Restarts the current sound from the beginning when it is already playing.
	@Override
	final void playIntent(Intent intent) {
		// Only seeks when a player exists and supports SEEK_TO in its current state. Otherwise the
		// request goes straight to the base class.
		if (playbackState == PlaybackState.Playing && player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
			player.seekTo(0);
		}
		super.playIntent(intent);
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev628657.app675029.soundboard.action.PLAY";
	}
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev628657.app675029.soundboard.action.PAUSE";
	}
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev628657.app675029.soundboard.action.STOP";
	}
	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev628657.app675029.soundboard.action.SKIP";
	}
	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev628657.app675029.soundboard.action.REWIND";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new AudioBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		// The notification text is the current title followed by the localized "playing" string in
		// parentheses.
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Get command
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				playIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getSkipAction().equals(action)) {
				skipTrack();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getRewindAction().equals(action)) {
				rewindTrack();
			} else if ("com.mivorio.dev628657.app675029.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.mivorio.dev628657.app675029.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev628657.app675029.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// Returns not-sticky regardless of the action, so the system won't recreate the service
		// just to redeliver nothing.
		return START_NOT_STICKY;
	}

	@Override
	final void updateAudioFocus() {
		// Requests focus only when not already focused and a helper exists, and marks it FOCUSED
		// only if the request is granted.
		if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
			audioFocus = AudioFocus.FOCUSED;
	}

	@Override
	final int getPlayMode() {
		return START_STICKY;
	}

	@Override
	final int getPauseMode() {
		return START_NOT_STICKY;
	}

	@Override
	protected final void onUrlLoaded(String url) {

	}

	@Override
	protected final void onMediaReset() {

	}

	@Override
	protected final void onMediaStart() {

	}

	@Override
	protected final void onMediaPause() {

	}

	@Override
	protected final void onMediaStop() {

	}

	@Override
	protected final void onSeek(String url, long newPosition) {

	}
}
