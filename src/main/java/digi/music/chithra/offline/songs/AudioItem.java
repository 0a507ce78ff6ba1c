/*
 * Holds one track's URI, display text and how it is played, and classifies the URI as an asset, a
 * remote file or another path. Items travel between components as a Parcelable string array, and
 * two items are equal when both URI and title match.
 */
package digi.music.chithra.offline.songs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a file in the app's assets, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	/** How a track is played; the names are the values of the track_types arrays, in upper case. */
	public enum TrackType {
		FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * A null, empty or unknown name falls back to FILE, and case and surrounding spaces are
		 * ignored: " stream " gives STREAM and "radio" gives FILE.
		 */
		static TrackType parse(String name) {
			try {
				return name == null || name.isEmpty() ? FILE : valueOf(name.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				return FILE;
			}
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = normalizeUri(uri);
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** Trims the URI and turns backslashes into slashes; null becomes "". */
	public static String normalizeUri(String uri) {
		// Because the constructor normalizes, every stored uri is non-null, which hashCode and the
		// startsWith checks rely on.
		return uri == null ? "" : uri.trim().replace('\\', '/');
	}

	/**
	 * Equal items always share a uri, so hashing on the uri alone stays consistent with equals.
	 */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && ObjectUtils.equal(a.uri, b.uri)
				&& ObjectUtils.equal(a.title, b.title));
	}

	boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isAsset() {
		return !uri.contains("://") && !uri.startsWith("/");
	}

	public boolean isDownloadable() {
		return isRemote() && !trackType.isLiveStream();
	}

	public boolean hasShareableUri() {
		return isRemote();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AudioItem && isSameItem(this, (AudioItem) o);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The slot order here must match the indexes read back in createFromParcel, with the track
		// type's name last at index 6.
		out.writeStringArray(new String[]{uri, title, description, album, artist, year, trackType.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] v = in.createStringArray();
			// A name that does not match a TrackType makes valueOf throw; parse, which falls back
			// to FILE, is not used here.
			AudioItem item = new AudioItem(v[0], v[1], v[2], TrackType.valueOf(v[6]));
			item.album = v[3];
			item.artist = v[4];
			item.year = v[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
