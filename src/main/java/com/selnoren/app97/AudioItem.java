package com.selnoren.app97;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a file at a URL, a live stream, or a podcast feed that
 * expanding turns into its episodes. Screens pass it in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/** Where the track comes from; named in a screen's track_types array by its lower-case name. */
	public enum Source {
		ASSET, URL, STREAM, PODCAST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The source a track_types entry names; an unknown name counts as a URL, or an asset without "://". */
		static Source fromType(String type, String file) {
			if (type != null) {
				for (Source source : values()) {
					if (source.name().equalsIgnoreCase(type.trim())) {
						return source;
					}
				}
			}
			return file != null && file.contains("://") ? URL : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

	public String title;
	public String description;
	/** The asset path (relative to the playlist's folder) or the URL. */
	public String url;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A file behind a URL, which the cache can download; not a live stream nor an asset. */
	public boolean isDownloadable() {
		return source == Source.URL;
	}

	/** The item has a web address that can be shared. */
	public boolean hasShareableUrl() {
		return source != Source.ASSET && url != null && url.length() > 0;
	}

	/** Same track: same source and URL. */
	public boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && (url == null ? other.url == null : url.equals(other.url));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
