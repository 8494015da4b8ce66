package com.fenvivo.kompilasilaguregeska;

/**
 * A live stream's status as its server's status page gives it: listener counts, whether the
 * stream is on air (status non-zero), its bitrate and the song playing.
 */
class StreamMetadata {
	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String title = "";

	/**
	 * The one instance that stands for no status; callers compare with it by reference. It is
	 * TrackData's too, so either type's empty() is the same object.
	 */
	static StreamMetadata empty() {
		return TrackData.empty();
	}

	/** The song playing; never null. */
	String getTitle() {
		return title;
	}
}
