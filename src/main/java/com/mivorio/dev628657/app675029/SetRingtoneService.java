/*
 * Runs each request on the IntentService worker thread, one at a time: it opens the audio, copies
 * it into the type's public folder, makes it the default and always sends one broadcast at the
 * end. Failures are caught here, so callers learn the outcome only from the broadcast's action.
 * That action stays ERROR unless every step before it succeeded.
 */
package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio (the cached download of a remote track, or the asset in the playlist's
 * folder) to the public folder for the sound type, makes it the default sound of that type, and
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev628657.app675029.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev628657.app675029.SetRingtoneService.AUDIO_FOLDER");
		// Any type other than notification or alarm, the default ringtone type included, goes to
		// the ringtones folder below.
		int type = intent.getIntExtra("com.mivorio.dev628657.app675029.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.mivorio.dev628657.app675029.SetRingtoneService.ERROR";
		AudioCacheMap cacheMap = new AudioCacheMap();
		try {
			// Asset uris are relative to the playlist folder, as the list screen opens them.
			InputStream in = item.isAsset() ?
					getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri) :
					new FileInputStream(cacheMap.getFilePath(item.uri));
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ?
					Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ?
					Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// A file of the same name already in that folder is overwritten, because
			// FileOutputStream truncates it.
			File file = new File(dir, cacheMap.getDisplayName(item.uri));
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
			action = "com.mivorio.dev628657.app675029.SetRingtoneService.RINGTONE_SET";
		} catch (IOException | SecurityException e) {
			// A SecurityException means the write-settings grant is gone.
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		// A receiver's filter must list every category of the broadcast, so this one reaches
		// filters that list the default category.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
