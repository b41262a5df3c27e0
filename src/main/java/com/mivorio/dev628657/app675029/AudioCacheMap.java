/*
 * Keeps per-uri cache entries in memory and implements CacheStore over them: getters read an entry
 * without creating it, while setters create it on first use. Entries go to a stream with write and
 * read, which AudioCacheSaver and AudioCacheLoader use, and between components as a Parcelable;
 * both forms hold the entry count, then key, path, status name, downloaded flag and progress per
 * entry. The listener is in neither form, so a copy starts without one.
 */
package com.mivorio.dev628657.app675029;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache held in memory: an entry per uri. A download goes to the uri's temporary path and is
 * moved to its final path in the cache directory once it is marked downloaded.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order, so entries are written and parceled in the order their keys were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key reads as CacheItem.empty() and is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean contains(String key) {
		// True once any setter has touched the key, whether it is downloaded or not.
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public int getProgress(String key) {
		return getItem(key).progress;
	}

	@Override
	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * The path recorded for the key, else its final path in the cache directory.
	 */
	@Override
	public String getFilePath(String key) {
		String path = getItem(key).path;
		// An empty recorded path counts as none: key "shows/ep1.mp3" with no recorded path gives
		// "ep1.mp3" inside getCacheDirectory().
		return path != null && path.length() > 0 ? path : new File(getCacheDirectory(), getDisplayName(key)).getPath();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
				"com.mivorio.dev628657.app675029").getPath();
	}

	/**
	 * The file name of the uri's last path segment.
	 */
	@Override
	public String getDisplayName(String key) {
		String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
		// Without a last segment the name falls back to the key's hash code in decimal, and a null
		// key gives "0".
		return name != null && name.length() > 0 ? name : String.valueOf(key != null ? key.hashCode() : 0);
	}

	@Override
	public String getTempPath(String key) {
		// The partial file sits beside the final one, so setDownloaded renames it within one
		// directory.
		return new File(getCacheDirectory(), getDisplayName(key) + ".part").getPath();
	}

	@Override
	public void setCacheListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		// This overload never notifies the listener.
		entry(key).progress = progress;
	}

	@Override
	public void setProgress(String key, int progress, CacheItem.CacheStatus cacheStatus) {
		entry(key).progress = progress;
		setStatus(key, cacheStatus);
	}

	/**
	 * The listener hears of a status only when it changes.
	 */
	@Override
	public void setStatus(String key, CacheItem.CacheStatus cacheStatus) {
		CacheItem item = entry(key);
		if (item.status != cacheStatus) {
			item.status = cacheStatus;
			if (listener != null) {
				listener.onStatusChanged(key, cacheStatus);
			}
		}
	}

	@Override
	public void setPath(String key, String path) {
		entry(key).path = path;
	}

	/**
	 * Marking a key downloaded moves a file at its temporary path to its final path; marking it not
	 * downloaded leaves it READY, as a deleted file leaves it.
	 */
	@Override
	public void setDownloaded(String key, boolean downloaded) {
		CacheItem item = entry(key);
		// The move happens only when the recorded path is exactly the temporary path; if the
		// rename fails, the path stays the temporary one and the entry is still marked downloaded.
		if (downloaded && getTempPath(key).equals(item.path)) {
			File finalFile = new File(getCacheDirectory(), getDisplayName(key));
			if (new File(item.path).renameTo(finalFile)) {
				item.path = finalFile.getPath();
			}
		}
		item.downloaded = downloaded;
		if (!downloaded) {
			setStatus(key, CacheItem.CacheStatus.READY);
		}
	}

	/**
	 * Writes every entry, in the form that read takes back.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			// Every entry needs a non-null path and status here, as writeUTF and name() throw on
			// null; writeUTF also limits each string to 65535 encoded bytes.
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			// An unknown status name throws IllegalArgumentException and ends the whole read.
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The same field order that createFromParcel reads below.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
