package com.fenvivo.kompilasilaguregeska;

/**
 * A live stream's status as TrackResolver hands it back.
 */
class TrackData extends StreamMetadata {
	private static final TrackData EMPTY = new TrackData();

	static TrackData empty() {
		return EMPTY;
	}
}
