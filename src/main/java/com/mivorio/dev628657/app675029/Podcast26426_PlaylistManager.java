package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Podcast26426_PlaylistManager:
 * This service manages the loading, saving and expansion of playlists and
 * raises notification events (using broadcast intents) to indicate when
 * playlist operations are complete.
 * 
 * The main playlist operations are:
 * - loading / saving a playlist store from / to a given file
 * - expanding a playlist (from the string array resources of tracks)
 * 
 * The main notification events are:
 * - a playlist was loaded from disk or was not loaded (with the reason)
 * - a playlist was saved to disk
 * - a playlist was expanded
 * - an operation failed or was cancelled
 */
public class Podcast26426_PlaylistManager extends IntentService {
	/**
	 * Static, so every service instance and caller shares it. It is replaced only after a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String PREF_NAME = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS"; // EntryState
	
	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev628657.app675029.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_MAX_AGE = "com.mivorio.dev628657.app675029.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev628657.app675029.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev628657.app675029.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628657.app675029.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628657.app675029.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628657.app675029.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev628657.app675029.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev628657.app675029.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev628657.app675029.Podcast26426.PlaylistManager.broadcast.ERROR";
	/**
	 * In-memory copy of the persisted status. broadcastError reads it, so saveStatus must run
	 * before each error broadcast.
	 */
	private volatile EntryState status = EntryState.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by onStartCommand on the main thread while onHandleIntent runs on the worker thread. It
	 * is never reset within this instance.
	 */
	private volatile boolean cancelled;

	public Podcast26426_PlaylistManager() {
		super("Podcast26426_PlaylistManager");
	}
	
	/**
	 * Get the playlist that is currently loaded
	 * (i.e. the loaded or expanded playlist).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the last saved status of the playlist manager.
	 * 
	 * @param contextWrapper
	 * @return the saved status, or UNKNOWN if no status has been saved.
	 */
	static EntryState readStatus(ContextWrapper contextWrapper) {
		EntryState result = EntryState.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if( prefs != null  && prefs.contains(PREF_PLAYLIST_STATUS) ) {
			String valueString = prefs.getString(PREF_PLAYLIST_STATUS, EntryState.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not an EntryState
			// name.
			result = EntryState.valueOf(valueString);
		}
		return result;
	}
	
	/**
	 * Returns true if a playlist is in the process of being expanded.
	 * 
	 * @param contextWrapper
	 * @return true if the saved status is EXPANDING; otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == EntryState.EXPANDING);
	}
	
	/**
	 * Returns true if a playlist is in the process of being
	 * loaded from backing store or being expanded.
	 * 
	 * @param contextWrapper
	 * @return true if a playlist is loading or expanding; otherwise, false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		EntryState status = readStatus(contextWrapper);
		return (	status == EntryState.LOADING
				|| 	status == EntryState.EXPANDING	);
	}
	
	/**
	 * Returns true if a playlist is in the process of being
	 * saved to backing store or expanded.
	 * 
	 * @param contextWrapper
	 * @return true if a playlist is saving or expanding; otherwise, false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		EntryState status = readStatus(contextWrapper);
		return (	status == EntryState.SAVING
				|| 	status == EntryState.EXPANDING	);
	}
	
	/**
	 * Returns true while the manager works on a playlist: loading, expanding or saving.
	 */
	static boolean isStarted(ContextWrapper contextWrapper) {
		EntryState status = readStatus(contextWrapper);
		return status == EntryState.LOADING || status == EntryState.EXPANDING || status == EntryState.SAVING;
	}

	/**
	 * Returns true while a playlist is loading or expanding, when the list shows its spinner.
	 */
	static boolean isProcessing(ContextWrapper contextWrapper) {
		return isLoadingOrExpanding(contextWrapper);
	}

	/**
	 * Returns true if the last operation saved the playlist.
	 */
	static boolean isSaved(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EntryState.SAVED;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if( playlistStore != null ) {
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is taken before loading, and age is now minus the file's saved
				// timestamp. Example: maxAge 86,400,000 and a file saved 25 hours ago gives STALE.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// Cancelled or errored loads return null. A cancel leaves the status to the caller; an
				// error saves ERROR_LOADING.
				if( ! playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.State.ERROR ) {
					long age = (timestamp - playlistStore.timestamp);
					// maxAge of 0 or less disables the freshness check. A timestamp in the future
					// (negative age) counts as stale.
					if( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
						// File found but stale
						saveStatus(EntryState.STALE);
					} else {
						// Valid & fresh file found
						result = new Playlist(playlistStore, this);
						saveStatus(EntryState.FRESH);
					}
				} else if( playlistStore.state == Playlist.PlaylistStore.State.ERROR ) {
					saveStatus(EntryState.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// File not found
				saveStatus(EntryState.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(EntryState.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saves a playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if( 	playlist != null 
			&&	saveFilename != null 
			&& ! "".equals(saveFilename)	) {
			saveStatus(EntryState.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			try {
				if( playlistStore != null ) {
					DataOutputStream fileStream = null;
					playlistStore.state = Playlist.PlaylistStore.State.SAVING;
					try {
						// MODE_PRIVATE replaces any existing file of that name in the app's
						// private files.
						fileStream = new DataOutputStream( new BufferedOutputStream(openFileOutput(saveFilename, Context.MODE_PRIVATE)) );
						playlistStore.write(fileStream);
						playlistStore.state = Playlist.PlaylistStore.State.SAVED;
					} catch( IOException ioe ) {
						playlistStore.state = Playlist.PlaylistStore.State.ERROR;
						throw ioe;
					} finally {
						// Flush and close run even after a failed write. An exception here
						// replaces any exception from the write.
						if( fileStream != null ) {
							try {
								fileStream.flush();
							} catch (IOException e) {
								throw e;
							} finally {
								fileStream.close();
							}
						}
					}
					// Reached only when the write, flush and close all succeeded.
					saveStatus(EntryState.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FILENAME, saveFilename);
					sendBroadcast(intent);
				}
				// Success returns here; every other path falls through to ERROR_SAVING.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		saveStatus(EntryState.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}
	
	/**
     * Saves the status of the state.
     * 
     * @param status
     */
    private void saveStatus(EntryState status) {
    	// The field is set first, then persisted. commit() writes synchronously, so readStatus in
    	// other components sees the new value once this returns.
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if( prefs != null ) {
        	android.content.SharedPreferences.Editor editor = prefs.edit();
        	if( editor != null ) {
    	    	editor.putString(PREF_PLAYLIST_STATUS,	status.name());
    	    	editor.commit();
        	}
        }
    } 

	/**
	 * Broadcasts an error message with information about the error that occurred.
	 * The load, expand or save error can be identified by the filename or playlist
	 * id (consistent with the intent that was passed in to start the service).
	 * 
	 * @param filename is the filename, if relevant.
	 * @param playlistId is the playlist id, if relevant.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
		if( filename != null ) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy; only load and save stores in
		// other states are.
		if(	status != EntryState.SAVING 
			&& playlistStore != null 
			&& (	playlistStore.state == Playlist.PlaylistStore.State.LOADING 
				||	playlistStore.state == Playlist.PlaylistStore.State.SAVING	) ) {
			playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if(	expander != null
			&& (	expander.state == Playlist.PlaylistBuilder.State.RUNNING 
				||	expander.state == Playlist.PlaylistBuilder.State.STOPPED	) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles intents one at a time on a worker thread, so load, expand and save
		// never overlap.
		if( intent != null ) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist from local persisted store
				saveStatus(EntryState.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Default max age is 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
				if( filename != null && ! "".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Check if either the service or the current load operation has been cancelled
					if(	cancelled  
							|| ( playlistStore != null && playlistStore.isCancelled() )
							|| ( expander != null && expander.isCancelled() ) ) {
						// Any of the three cancel flags turns the result into CANCELLED_LOADING,
						// even if a playlist was read.
						saveStatus(EntryState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if( playlist != null ) {
							// Playlist has been loaded from disk.
							// Notify listeners that the playlist has been loaded.
							if( playlist != null ) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								playlistIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
								sendBroadcast(playlistIntent);
							}
						} else {
							// Playlist has not been loaded
							// Notify listeners that the playlist has not been loaded with the reason (status).
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason is whatever loadPlaylist saved, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
							playlistIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(playlistIntent);
						}
					}
				} else {
					saveStatus(EntryState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the loaded playlist
				saveStatus(EntryState.EXPANDING);
				// Expansion works on the playlist already held in currentPlaylist. Without a prior
				// load or setCurrentPlaylist it ends in ERROR_EXPANDING with no id.
				Playlist playlistToExpand = currentPlaylist;
				if( playlistToExpand != null ) {
					String playlistId = playlistToExpand.id;
					// Callers must pass all four array ids; each extra defaults to 0 when absent.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it.
					if( ! "".equals(saveFilename) ) {
						saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// Check if the service is cancelled
					if( cancelled ) {
						saveStatus(EntryState.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						if( playlistToExpand != null ) {
							// Expand the playlist (i.e. load the playlist items from the array resources)
							Resources resources = getResources();
							if( resources != null ) {
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
								if( expander != null  ) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Playlist-level metadata is copied so the expanded playlist
									// keeps it.
									expander.playSource = playlistToExpand.playSource;
									expander.album = playlistToExpand.album;
									expander.artist = playlistToExpand.artist;
									expander.year = playlistToExpand.year;
									expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Check if the current expand operation has been cancelled
					if(	( expander != null && expander.isCancelled() ) ) {
						// Cancellation is checked after the build, so a cancelled result is
						// dropped rather than published.
						saveStatus(EntryState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( expandedPlaylist != null ) {
						// Playlist expanded - notify listeners that the playlist is available
						saveStatus(EntryState.EXPANDED);
						if( expandedPlaylist != null ) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							playlistIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(playlistIntent);
						}
						// Save the playlist (after it has been sent to the listeners)
						if( saveAfterExpanding ) {
							// Saving comes after the EXPANDED broadcast. A save failure sends a
							// separate ERROR broadcast with ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else if( ! cancelled ) {
						// Playlist has not been expanded - notify listeners of the error
						saveStatus(EntryState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					saveStatus(EntryState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist unconditionally
				saveStatus(EntryState.SAVING);
				String saveFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at the moment this intent is handled.
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running. The queued cancel intent itself does nothing in onHandleIntent.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if( playlistStore != null ) {
				playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if(	expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
