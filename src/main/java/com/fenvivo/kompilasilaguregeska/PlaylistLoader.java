package com.fenvivo.kompilasilaguregeska;

/**
 * The audio cache map: one entry per remote file, keyed by the address it is downloaded from.
 */
public interface PlaylistLoader {
	boolean hasItem(String fromUri);
	boolean isCached(String fromUri);
	CacheItem.CacheState getStatus(String fromUri);
	CacheItem getItem(String fromUri);
	String getPath(String fromUri);
	String getFilename(String fromUri);
	String getCacheDirectory();
	String generatePath(String fromUri);

	void setListener(StatusListener listener);
	void setProgress(String fromUri, int progress);
	void updateItem(String fromUri, int progress, CacheItem.CacheState status);
	/**
	 * Adds the entry when the map does not have it yet, and reports the change to the listener.
	 */
	void setStatus(String fromUri, CacheItem.CacheState status);
	void setPath(String fromUri, String path);
	void setDownloaded(String fromUri, boolean downloaded);

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}
