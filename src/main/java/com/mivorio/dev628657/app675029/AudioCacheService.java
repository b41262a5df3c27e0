/*
 * Runs an Android service that keeps an audio cache map in store and answers every CacheStore call
 * by forwarding it, returning neutral defaults once store is null. Downloading, saving and loading
 * are done by other services (FileDownloader, AudioCacheSaver, AudioCacheLoader) started with
 * intents. Their results come back as broadcasts to three inner receivers registered in onCreate,
 * which update the store and re-send AudioCache broadcasts to clients. Switching cache files takes
 * two steps: setItem saves the current file and parks the new one in pendingFile, and the saver
 * receiver loads it once that save ends in any way. Status changes reported by the store are
 * re-sent as STATUS_CHANGE broadcasts and passed to an optional outside listener.
 */
package com.mivorio.dev628657.app675029;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Receivers are created and registered in onCreate only while null, and are unregistered and
     * nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Outside listener given to setCacheListener; the store never holds it directly, so it
     * survives when a loaded map replaces store.
     */
    private CacheListener listener;
    /**
     * Name of the cache file whose map is now in store; it is set only when a LOADED broadcast
     * arrives, and while it is empty setItem loads directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File to load once the running save ends; an empty string means no switch is waiting.
     */
    private String pendingFile = "";
    private boolean loading;
    /**
     * Name of the load in flight; it stops a second request for the same file and is matched
     * against loader broadcasts, then reset to an empty string when the load ends.
     */
    private String loadingFile;
    private boolean saving;
    /**
     * Name of the save in flight, used like loadingFile but for saver requests and broadcasts.
     */
    private String savingFile;

    /**
     * Replaced by the map carried in a LOADED broadcast and set to null in onDestroy; saveCache
     * casts it to AudioCacheMap to send it as an extra.
     */
    private CacheStore store = new AudioCacheMap();

    private final Handler handler = new Handler();


    /**
     * This accessor and each one after it forward to store; with store null they return a fallback
     * such as an empty item, false, -1 progress, NONE status or an empty string.
     */
    @Override
    public final CacheItem getItem(String key) {
        return store != null ? store.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String key) {
        return store != null ? store.contains(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return store != null ? store.isCached(key) : false;
    }

    @Override
    public final int getProgress(String key) {
        return store != null ? store.getProgress(key) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        return store != null ? store.getStatus(key) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        return store != null ? store.getFilePath(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return store != null ? store.getCacheDirectory() : "";
    }

    @Override
    public final String getDisplayName(String key) {
        return store != null ? store.getDisplayName(key) : "";
    }

    @Override
    public final String getTempPath(String key) {
        return store != null ? store.getTempPath(key) : "";
    }

    /**
     * Only kept here; the store's own listener is the forwarding one set in onCreate or after a
     * load, and it calls this one.
     */
    @Override
    public final void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * This setter and the ones after it do nothing when store is null.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (store != null) {
            store.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgress(String key, int progress, CacheItem.CacheStatus cacheStatus) {
        if (store != null) {
            store.setProgress(key, progress, cacheStatus);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus cacheStatus) {
        if (store != null) {
            store.setStatus(key, cacheStatus);
        }
    }

    @Override
    public final void setPath(String key, String path) {
        if (store != null) {
            store.setPath(key, path);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (store != null) {
            store.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the file is already on disk or a downloader was started, and false for a
     * null or empty uri, a null store, or no connection. Example: a cached uri whose file exists
     * and forceDownload false gives READY plus ALREADY_IN_CACHE; if the file has gone from disk,
     * control falls through to a new download.
     */
    public final boolean download(String uri, boolean forceDownload, boolean play) {
        if (store != null && uri != null && uri.length() > 0) {
            if (!forceDownload && store.isCached(uri)) {
                String path = store.getFilePath(uri);
                // Being marked cached is not enough; the file must still exist, otherwise the item
                // is fetched again.
                if (new File(path).exists()) {
                    store.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", play);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // The connection check comes after the cache check, so a file already on disk is
            // reported even when offline.
            if (NetworkUtils.isConnected()) {
                store.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory before the downloader writes to it; the result is
                // ignored, so a directory that already exists does not matter.
                new File(store.getCacheDirectory()).mkdirs();
                final String tempPath = store.getTempPath(uri);
                // The temp path is stored for this key before TO_PATH is read back from the store
                // through getFilePath.
                store.setPath(uri, tempPath);
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
                downloader.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", store.getFilePath(uri));
                downloader.putExtra("com.mivorio.dev628657.app675029.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", play);
                downloader.putExtra("com.mivorio.dev628657.app675029.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev628657.app675029.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // True here only means the download was queued; its outcome arrives later through
                // FileDownloaderReceiver.
                startService(downloader);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic ERROR with an empty FILE extra, used when there is no message or no uri to report,
     * such as failed saves and loads.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app675029.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver must turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatus(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app675029.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev628657.app675029.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Sends the whole map as a parcelable extra to AudioCacheSaver. A repeat request for the file
     * already being saved is ignored until the saver receiver clears savingFile. A request for
     * another file starts a new saver and replaces savingFile, so results for the earlier file no
     * longer match.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (store != null) {
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    intent.putExtra("com.mivorio.dev628657.app675029.extra.AUDIO_CACHE", (AudioCacheMap) store);
                    intent.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
                    saving = true;
                    savingFile = filename;
                    startService(intent);

                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; the new map
     * only replaces store when the LOADED broadcast comes back.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (store != null) {
                if (!filename.equals(loadingFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
                    loading = true;
                    loadingFile = filename;
                    startService(intent);
                    // Clears the pending switch when this is the file it was waiting for, so the
                    // saver receiver will not load it a second time.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // A different cache file is loaded only after the current one has been saved.
    public final void setItem(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            // Example: with a.dat loaded, setItem of b.dat sets pendingFile to b.dat and saves
            // a.dat, and the saver receiver then loads b.dat. setItem of a.dat only drops any
            // waiting switch. With nothing loaded, the file loads at once.
            if (loadedFile != null && loadedFile.length() != 0) {
                if (filename.equals(loadedFile)) {
                    pendingFile = "";
                } else {
                    pendingFile = filename;
                    saveCache(loadedFile);
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL request sent to FileDownloader. QUEUED and
     * all other states are left as they are. The status change comes later with the downloader's
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (store != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheStatus status = store.getStatus(uri);
                if (status != CacheItem.CacheStatus.QUEUED) {
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent intent = new Intent("com.mivorio.dev628657.app675029.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                FileDownloader.class);
                        intent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the uri is cached, even if its path is empty and nothing is done, or
     * if deletion later fails; the real outcome arrives asynchronously as DELETED or ERROR. A file
     * already missing from disk is only marked not downloaded and READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (store != null && uri != null && uri.length() > 0) {
            if (store.isCached(uri)) {
                final String path = store.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // On success the entry is reset before DELETED is sent, so receivers see
                        // the updated state when they query the service.
                        final DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    store.setDownloaded(uri, false);
                                    store.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorDeletingFile(uri, path);
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        store.setDownloaded(uri, false);
                        store.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    private void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    private void broadcastErrorDeletingFile(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message comes from a string resource formatted with the path that could not be
        // deleted.
        intent.putExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
        intent.putExtra("com.mivorio.dev628657.app675029.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the FILENAME extra is all that tells which file
     * was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate() {
        NetworkUtils.init(this);
        // Replaces a missing store or the EMPTY sentinel with a fresh map, so the listener below
        // is always attached to a map of its own.
        if (this.store == null || this.store == AudioCacheMap.EMPTY) {
            this.store = new AudioCacheMap();
        }
        // Sends each store status change out as a STATUS_CHANGE broadcast and then to the outside
        // listener; the loader receiver attaches the same forwarding to every loaded map.
        this.store.setCacheListener(new CacheListener() {
            @Override public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                broadcastStatus(key, status);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Flags are reset when the receiver is registered, so no save or load counts as in
                // flight when the service starts.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app's own package reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action; START only brings the service up. SAVE_CACHE and LOAD_CACHE
     * use the default file name when FILENAME is missing or empty. START_NOT_STICKY keeps the
     * system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev628657.app675029.AudioCache.action.START")) return START_NOT_STICKY;

        if (action.equals("com.mivorio.dev628657.app675029.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev628657.app675029_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev628657.app675029.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev628657.app675029_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev628657.app675029.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev628657.app675029.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes forceDownload, which skips the on-disk cache check.
            download(intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev628657.app675029.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters all three receivers, then saves the loaded map. savingFile was just cleared, so
     * a save always starts when a file is loaded, but no receiver is left to handle its result.
     * With loadedFile empty, saveCache does nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        // Detaching the listener and nulling store makes every later CacheStore call return its
        // fallback value.
        if (this.store != null) {
            this.store.setCacheListener(null);
        }
        this.store = null;
    }

    /**
     * Turns downloader broadcasts into store updates and AudioCache broadcasts. Uris the store
     * does not contain are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (store.contains(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.TO_PATH");
                        store.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
                        result.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", path);
                        sendBroadcast(result);
                    }
                }
            }
            // A plain if rather than else-if; because the action equals only one constant, at most
            // one branch runs.
            if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (store.contains(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the DOWNLOADED status
                        // change is reported with the item already marked downloaded.
                        store.setDownloaded(uri, true);
                        store.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is passed back from the download request so clients know
                        // whether to play the file right away.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.DOWNLOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
                        result.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", path);
                        result.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", autoplay);
                        sendBroadcast(result);
                    }
                }
            } else if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (store.contains(uri)) {
                        // Only the status changes; no AudioCache CANCELLED broadcast is sent for
                        // downloads.
                        store.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev628657.app675029.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (store.contains(uri)) {
                        store.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out with the uri; without one, the
                        // generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.ERROR");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE", errorMessage);
                            result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", uri);
                            sendBroadcast(result);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the file in savingFile. Each outcome (saved, cancelled,
     * error) clears the saving state and starts any waiting load, so a setItem switch goes ahead
     * even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        final Intent result = new Intent();
                        result.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.SAVED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
                        sendBroadcast(result);
                        saving = false;
                        savingFile = "";

                        // loadCache clears pendingFile only when the names match, so it is also
                        // cleared here in every case.
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        saving = false;
                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results only for the file in loadingFile. On LOADED the parceled map replaces
     * store and becomes loadedFile. A cancel or error leaves store and loadedFile as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The map arrives as a parcelable extra from the loader, the counterpart of
                    // the extra saveCache sends.
                    AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628657.app675029.extra.AUDIO_CACHE");
                    store = cache;
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The new map has no listener from this service, so the status forwarding is
                    // attached again before LOADED is broadcast.
                    store.setCacheListener(new CacheListener() {
                        @Override public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                            broadcastStatus(key, status);
                            if (listener != null) {
                                listener.onStatusChanged(key, status);
                            }
                        }
                    });
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev628657.app675029.AudioCache.broadcast.LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
                    sendBroadcast(result);
                    // The loading state is cleared only after LOADED is sent, so a repeat request
                    // for this file is refused until then.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
