package com.fenvivo.kompilasilaguregeska;

/**
 * Receives a file's tags on the UI thread.
 */
interface TrackInfoListener {
	/**
	 * @param trackInfo the tags, or null if the file could not be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
