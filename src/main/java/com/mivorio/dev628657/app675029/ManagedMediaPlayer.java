/*
 * Wraps MediaPlayer to keep its own copy of the player's state: each state-changing call updates
 * the state after the platform call returns, and the player registers itself as prepared,
 * completion and error listener so it can record those transitions before forwarding them to the
 * listeners callers set. canPerform then checks an operation against the states listed for it.
 */
package com.mivorio.dev628657.app675029;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that follows its own state, so its owner can ask which operation the state
 * diagram of MediaPlayer allows before calling it.
 */
public class ManagedMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State {
		Idle,
		Initialized,
		Preparing,
		Prepared,
		Started,
		Paused,
		Stopped,
		PlaybackCompleted,
		Error,
		End
	}

	/**
	 * Each operation with the states it is valid in.
	 */
	public enum Operation {
		SET_DATA_SOURCE(EnumSet.of(State.Idle)),
		PREPARE(EnumSet.of(State.Initialized, State.Stopped)),
		START(EnumSet.of(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted)),
		PAUSE(EnumSet.of(State.Started, State.Paused, State.PlaybackCompleted)),
		STOP(EnumSet.of(State.Prepared, State.Started, State.Stopped, State.Paused, State.PlaybackCompleted)),
		SEEK_TO(EnumSet.of(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted)),
		/**
		 * Reset is allowed everywhere but End, since a released player cannot be reused.
		 */
		RESET(EnumSet.complementOf(EnumSet.of(State.End)));

		final EnumSet<State> validStates;

		Operation(EnumSet<State> validStates) {
			this.validStates = validStates;
		}
	}

	private State state = State.Idle;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;

	public ManagedMediaPlayer() {
		// super is called directly because the overrides below only store the caller's listener;
		// the player itself must stay registered to see every callback.
		super.setOnPreparedListener(this);
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);
	}

	public boolean canPerform(Operation operation) {
		// After pause the state is Paused, so START, PAUSE, STOP, SEEK_TO and RESET pass while
		// PREPARE and SET_DATA_SOURCE fail.
		return operation.validStates.contains(state);
	}

	@Override
	public void setDataSource(String path) throws IOException {
		// The state changes only if the platform call returns, so a call that throws leaves it
		// unchanged.
		super.setDataSource(path);
		state = State.Initialized;
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		super.setDataSource(fd, offset, length);
		state = State.Initialized;
	}

	@Override
	public void prepareAsync() {
		// Preparing is set first; Prepared follows only when onPrepared arrives.
		state = State.Preparing;
		super.prepareAsync();
	}

	@Override
	public void start() {
		super.start();
		state = State.Started;
	}

	@Override
	public void pause() {
		super.pause();
		state = State.Paused;
	}

	@Override
	public void stop() {
		super.stop();
		state = State.Stopped;
	}

	@Override
	public void reset() {
		super.reset();
		state = State.Idle;
	}

	@Override
	public void release() {
		super.release();
		state = State.End;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = State.Prepared;
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An error that its listener did not handle also ends in this call; the player stays in
		// Error then.
		if (state != State.Error) {
			state = State.PlaybackCompleted;
		}
		if (completionListener != null) {
			completionListener.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		state = State.Error;
		// True only when the caller's listener exists and handled the error.
		return errorListener != null && errorListener.onError(mp, what, extra);
	}
}
