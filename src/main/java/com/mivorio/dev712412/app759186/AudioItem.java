package com.mivorio.dev712412.app759186;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: title, description and uri (an asset path relative to the playlist
 * folder, a local file or an http(s) URL) plus its type.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of track, named in the AudioNNNNNN_track_types arrays by its code. XML_PLAYLIST (an XSPF
	 * file) and PODCAST (an RSS feed) entries are replaced by their tracks when a playlist is
	 * expanded.
	 */
	public enum Type
	{
		ASSET("asset"),
		LIVE_STREAM("stream"),
		LINK("link"),
		DOWNLOAD("download"),
		XML_PLAYLIST("xml"),
		PODCAST("podcast");

		public final String code;

		Type(String code)
		{
			this.code = code;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		public boolean isExpandable()
		{
			return this == XML_PLAYLIST || this == PODCAST;
		}

		// the type named by a track_types entry (its code or constant name, any case); ASSET when empty
		public static Type parse(String code)
		{
			if (code == null || code.trim().isEmpty())
				return ASSET;
			for (Type type : values())
				if (type.code.equalsIgnoreCase(code.trim()) || type.name().equalsIgnoreCase(code.trim()))
					return type;
			throw new IllegalArgumentException("unknown track type: " + code);
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	// an item that stands for "no track"; it is the same as no other item
	public static AudioItem empty()
	{
		return new AudioItem("", "", null, Type.ASSET);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	// the uri is a web (http or https) URL, so it goes into shared text; the same as isRemote()
	public boolean isLink()
	{
		return isRemote();
	}

	// the uri is a web (http or https) URL, one that can be shared
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	// a file behind a URL that the audio cache can download
	public boolean isDownloadable()
	{
		return type == Type.DOWNLOAD && isRemote();
	}

	// the same track: same uri and type
	public boolean isSameAs(AudioItem other)
	{
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameAs(b);
	}

	@Override
	public String toString()
	{
		return title;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
