/*
 * Describes one playlist track (its kind, uri, display fields and duration), passed between
 * components as a Parcelable. The kind decides how the track is played and whether it can be
 * cached. isSameItem and matches compare tracks loosely, while equals compares every field.
 */
package com.mivorio.dev628657.app675029;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the key that the cache, the services and the screens share.
 */
public final class AudioItem implements Parcelable {
	/**
	 * Where a track comes from. A live stream is remote but can only be streamed.
	 */
	public enum ItemKind {
		ASSET,
		FILE,
		REMOTE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * A shared item with an empty uri, which matches never accepts.
	 */
	private static final AudioItem NONE = new AudioItem(ItemKind.REMOTE, "", null);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	/**
	 * Publication date as the podcast gives it; DateParser reads it.
	 */
	public String date;
	/**
	 * Length in seconds; 0 when unknown.
	 */
	public int duration;
	public ItemKind type;

	public AudioItem(ItemKind type, String uri, String title) {
		// A null kind becomes REMOTE.
		this.type = type != null ? type : ItemKind.REMOTE;
		this.uri = uri;
		this.title = title;
	}

	private AudioItem(Parcel in) {
		// Reads the fields in the order writeToParcel writes them.
		type = ItemKind.valueOf(in.readString());
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		date = in.readString();
		duration = in.readInt();
	}

	/**
	 * The item that matches no track.
	 */
	public static AudioItem none() {
		return NONE;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and a non-null item do not, in either order.
		return a == b || (a != null && a.isSameItem(b));
	}

	public boolean isRemote() {
		return type == ItemKind.REMOTE || type == ItemKind.LIVE_STREAM;
	}

	public boolean isStream() {
		return type.isLiveStream();
	}

	public boolean isAsset() {
		return type == ItemKind.ASSET;
	}

	public boolean isLocalFile() {
		return type == ItemKind.ASSET || type == ItemKind.FILE;
	}

	/**
	 * isStream, isRemoteOnly and isStreamOnly all hold exactly for LIVE_STREAM.
	 */
	public boolean isRemoteOnly() {
		return type.isLiveStream();
	}

	public boolean isStreamOnly() {
		return type.isLiveStream();
	}

	/**
	 * Only remote tracks that are not live streams can be kept in the cache.
	 */
	public boolean isDownloadable() {
		return type == ItemKind.REMOTE;
	}

	/**
	 * Same track: the same uri and title.
	 */
	public boolean isSameItem(AudioItem other) {
		return other != null && ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title);
	}

	/**
	 * Same source: the same non-empty uri.
	 */
	public boolean matches(AudioItem other) {
		// A null or empty uri never matches, so none() matches nothing, not even itself.
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && duration == other.duration && isSameItem(other)
				&& ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(album, other.album)
				&& ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(date, other.date);
	}

	@Override
	public int hashCode() {
		// Only the uri is hashed, and equals requires matching uris through isSameItem, so equal
		// items share a hash.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The kind goes by name, so reordering the ItemKind constants keeps parcels readable.
		dest.writeString(type.name());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(date);
		dest.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
