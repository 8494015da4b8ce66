package com.fenvivo.kompilasilaguregeska;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's tags; a tag the file lacks is null.
 */
final class TrackInfo {
	final String title;
	final String album;
	final String artist;
	final String year;

	/**
	 * Reads the tags of the file the retriever was opened on, then releases the retriever.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		try {
			retriever.release();
		} catch (IOException e) {
			// The tags are read; nothing is lost
		}
	}
}
