package com.fenvivo.kompilasilaguregeska;

/**
 * One entry of the audio cache map.
 */
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public String path = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * The entry of a file the map does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
