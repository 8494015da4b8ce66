/*
 * Keeps one cache entry per source address and answers the cache queries and updates for it. Reads
 * go through find, which adds nothing and falls back to CacheItem.empty() for an unknown address.
 * Writes go through item, which creates the entry on first use. setStatus stores the state before
 * telling the listener, if one is set. The entries cross a Parcel as a count followed by five
 * fields each, read back in the same order by CREATOR.
 */
package com.fenvivo.kompilasilaguregeska;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map kept by AudioCacheService and stored by AudioCacheSaver. The files lie in the
 * "audio" folder of the app's cache directory. The listener is not parcelled.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private StatusListener listener;

	/**
	 * A miss yields CacheItem.empty() rather than null, so the getters return its defaults for
	 * addresses never recorded.
	 */
	private CacheItem find(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Creates and stores the entry on first write, so every setter works for an address not seen
	 * before.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return find(fromUri).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String fromUri) {
		return find(fromUri).state;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		return find(fromUri);
	}

	@Override
	public String getPath(String fromUri) {
		return find(fromUri).path;
	}

	@Override
	public String getFilename(String fromUri) {
		return new File(find(fromUri).path).getName();
	}

	@Override
	public String getCacheDirectory() {
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
	}

	/**
	 * The hash of the address keeps two files of the same name apart; the name keeps the extension.
	 */
	@Override
	public String generatePath(String fromUri) {
		// For "dir/song.mp3" the name is the hex of the string's hashCode, "_", then "song.mp3".
		// An address with no '/' keeps its whole text, since lastIndexOf gives -1 and substring
		// starts at 0.
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + fromUri.substring(fromUri.lastIndexOf('/') + 1);
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public void updateItem(String fromUri, int progress, CacheItem.CacheState status) {
		// Progress is stored first, so by the time setStatus tells the listener, the entry already
		// holds the new progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		item(fromUri).state = status;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order below must match createFromParcel exactly, as the parcel carries no
		// field names.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less gives an empty map. An unknown state name makes valueOf
			// throw IllegalArgumentException, which AudioCacheLoader catches as a RuntimeException
			// and answers with ERROR.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(in.readString());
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
