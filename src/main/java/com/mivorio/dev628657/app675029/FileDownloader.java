/*
 * Runs queued download requests on the IntentService worker thread: each intent's extras give a
 * source URI, a destination path, an Accept header, rejected MIME types and an overwrite flag, and
 * downloadToFile fetches through HttpTransfer into a file. Start, progress, completion,
 * cancellation and errors go out as broadcasts keyed by the source URI. A CANCEL intent is acted
 * on at once in onStartCommand on the main thread. That sets the volatile cancelled flags on the
 * service and on the current ProgressReporter. The worker sees them through onProgress's return
 * value and after downloadToFile returns, so currentUri and progressListener are shared across the
 * two threads.
 */
package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a cancel or by onDestroy and never reset, so once set, every later request handled by
	 * this instance reports CANCELLED after its download attempt.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand compares incoming cancel URIs against it from the main
	 * thread while the worker writes it.
	 */
	private volatile String currentUri;
	/**
	 * Replaced for each download; onStartCommand and onDestroy reach the running transfer through
	 * it.
	 */
	ProgressReporter progressListener;

	/**
	 * Collects byte counts from HttpTransfer and, on every progress callback, hands back the
	 * cancelled flag so the transfer can see a cancel.
	 */
	private final class ProgressReporter implements HttpTransfer.ProgressListener {

		/**
		 * Written from the main thread by a cancel, read on the worker thread inside onProgress.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;

		ProgressReporter(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final void addBytes(long delta) {
			// Keeps a running sum, e.g. addBytes(500) then addBytes(300) makes TOTAL_BYTES 800 in
			// later progress broadcasts.
			totalBytes += delta;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent for this download.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes);
			}
			return cancelled;
		}

	}

	/**
	 * Returns the file written, the existing file left untouched, or null after an I/O error has
	 * been broadcast; a null fromUri or toPath returns null without any broadcast.
	 */
	private File downloadToFile(String fromUri,
								String toPath,
								String acceptHeader,
								Collection<String> unacceptableMimeTypes,
								boolean overwriteFile) {
		File toFile = null;
		if (fromUri != null && toPath != null) {
			toFile = new File(toPath);
			// A directory destination gets a file name that URLUtil derives from the URI,
			// typically its last path segment.
			if (toFile.isDirectory()) {
				// Determine the filename to use
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}
			// With overwrite off, an existing file counts as success without contacting the
			// server, and onHandleIntent then broadcasts DOWNLOADED for it.
			if (!overwriteFile && toFile.exists()) {
				return toFile;		// return existing file
			}
			// Obtain a wifi lock to ensure our download finishes.
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifilock != null) {
					// Not reference-counted, so the single release in the finally block frees it
					// whatever happened.
					wifilock.setReferenceCounted(false);
					try {
						// A failed acquire is only logged; the download goes on without the lock.
						wifilock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, toFile.getAbsolutePath());
				progressListener = new ProgressReporter(fromUri);
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection conn = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (conn != null) {
					// A null list rejects nothing; otherwise the content type is checked before
					// any body is saved.
					if (unacceptableMimeTypes == null || !HttpTransfer.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
						HttpTransfer.saveToFile(conn, toFile, progressListener);
					}
					else {
						conn.disconnect();
						// Raised as an IOException subtype so the catch below broadcasts it as an
						// error and returns null.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage());
				return null;
			} finally {
				// Runs on every exit from the try block, including the error return, so the lock
				// never outlives the download.
				if (wifilock != null && wifilock.isHeld()) {
					wifilock.release();
				}
			}
		}
		return toFile;
	}

	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so receivers whose filters list that category, like
	 * the one in InterstitialHelperBase, still match.
	 */
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADING");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", fromUri);
		result.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", toPath);
		sendBroadcast(result);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", fromUri);
		result.putExtra("com.mivorio.dev628657.app675029.extra.TO_PATH", toPath);
		result.putExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", autoplay);
		sendBroadcast(result);
	}

	private void broadcastCancelled(String fromUri) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.CANCELLED");
		result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", fromUri);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private void broadcastError(String fromUri, String errorMsg) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", fromUri);
		result.putExtra("com.mivorio.dev628657.app675029.extra.ERROR_MESSAGE", errorMsg);
		sendBroadcast(result);
	}

	private void broadcastProgress(String fromUri, long progress, long total) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev628657.app675029.FileDownloader.broadcast.PROGRESS");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev628657.app675029.extra.FROM_URI", fromUri);
		result.putExtra("com.mivorio.dev628657.app675029.extra.PROGRESS_BYTES", progress);
		result.putExtra("com.mivorio.dev628657.app675029.extra.TOTAL_BYTES", total);
		sendBroadcast(result);
	}

	public FileDownloader() {
		// IntentService uses this name for its worker thread.
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Makes a transfer still running on the worker get true from its next onProgress call.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand, so its queued copy downloads nothing.
		if ("com.mivorio.dev628657.app675029.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		this.currentUri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628657.app675029.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean allowOverwrite = intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.OVERWRITE", true);
		if (this.currentUri != null && toPath != null) {
			File toFile = downloadToFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite);
			// Checked before the result, so a cancelled request reports CANCELLED even when a file
			// came back; a null result after an error sends nothing more, since ERROR already went
			// out.
			if (cancelled) {
				broadcastCancelled(this.currentUri);
			}
			else if (toFile != null) {
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628657.app675029.extra.AUTOPLAY", false);
				broadcastDownloaded(this.currentUri, toFile.getAbsolutePath(), autoplay);
			}
		}
		else {
			// The error carries currentUri, which is null when the URI extra was missing.
			broadcastError(this.currentUri, this.getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev628657.app675029.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FROM_URI");
					// A null URI cancels whatever is current; a non-empty one cancels only an
					// exact match, e.g. cancelling "b.mp3" while "a.mp3" downloads is ignored; an
					// empty string cancels nothing.
					if (uri == null || uri.length() > 0 && uri.equals(currentUri)) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(currentUri);
						// Stopping the service also triggers onDestroy, which sets the same flags
						// again.
						stopSelf();
					}
				}
			}
		}
		// The cancel intent is still passed on to the queue like any other intent; onHandleIntent
		// skips it.
		return super.onStartCommand(intent, flags, startId);
	}

}
