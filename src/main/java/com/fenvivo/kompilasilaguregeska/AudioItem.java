package com.fenvivo.kompilasilaguregeska;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable
{
	String title;
	String description;
	//	Asset file name under the playlist's folder, or the URL of a remote file or stream
	String uri;
	String artist;
	String album;
	String year;
	String seriesName;
	String episodeNumber;
	String seasonNumber;
	Playlist.TrackType type;

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Playlist.TrackType.ASSET);

	AudioItem(String uri, String title, String description, Playlist.TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}//AudioItem

	/**
	 * A shared item that matches no row of any playlist.
	 */
	static AudioItem empty()
	{
		return EMPTY;
	}//empty

	boolean isAsset()
	{
		return type == Playlist.TrackType.ASSET;
	}//isAsset

	/**
	 * A remote file, which can be downloaded into the cache.
	 */
	boolean isDownloadable()
	{
		return type == Playlist.TrackType.REMOTE;
	}//isDownloadable

	/**
	 * A remote file or a live stream, whose URL is worth showing.
	 */
	boolean isStream()
	{
		return type == Playlist.TrackType.REMOTE || type == Playlist.TrackType.LIVE;
	}//isStream

	/**
	 * The same track: the same object, or the same uri. The empty item has no uri.
	 */
	static boolean isSameItem(AudioItem item, AudioItem other)
	{
		return item != null && other != null && (item == other || (item.uri != null && item.uri.equals(other.uri)));
	}//isSameItem

	@Override
	public int describeContents()
	{
		return 0;
	}//describeContents

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(seriesName);
		out.writeString(episodeNumber);
		out.writeString(seasonNumber);
	}//writeToParcel

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Playlist.TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.seriesName = in.readString();
			item.episodeNumber = in.readString();
			item.seasonNumber = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}//AudioItem
