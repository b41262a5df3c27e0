package com.mivorio.dev628657.app675029;

import android.media.MediaPlayer;

// SKELETON: filled by the playback work (issue 3).
public class ManagedMediaPlayer extends MediaPlayer {
	public enum Operation {
		SEEK_TO
	}

	public boolean canPerform(Operation operation) {
		return false;
	}
}
