package com.fennenix.colinde.craciun;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a remote track or a track bundled in the assets under
 * the playlist's folder. Items are made by the playlist expander and loader; callers only read
 * them.
 */
public class AudioItem implements Parcelable {

	/** The kind of an entry, named in the screens' track_types arrays. */
	public enum Type {
		/** A live radio stream: no duration, never downloaded. */
		LIVE,
		/** A remote playlist whose entries replace it when the playlist is expanded. */
		PLAYLIST,
		/** A track: remote when its uri is a web URL, otherwise bundled in the assets. */
		FILE;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** The type a track_types entry names; anything unknown is a plain track. */
		public static Type of(String name) {
			for (Type type : values()) {
				// Case does not matter: "live" gives LIVE, while null or "radio" gives FILE.
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Its empty uri makes isSameAs false against every item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE, "", "", "");

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public final String artist;
	public final String album;
	public final String year;

	AudioItem(String uri, String title, String description, Type type, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** A placeholder that is the same as no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** The uri is a web URL, so it can be shared and downloaded. */
	public boolean hasUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable() {
		return hasUrl();
	}

	/** A bundled track: its uri has no scheme and is a path under the playlist's asset folder. */
	public boolean isAsset() {
		return uri != null && !uri.isEmpty() && !uri.contains("://");
	}

	/** The same track: the same uri and type. */
	public boolean isSameAs(AudioItem other) {
		// A null or empty uri never matches, so two placeholders never count as the same track.
		return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel field for field. type travels by name and
		// must not be null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// valueOf needs the exact name that writeToParcel wrote.
			return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
