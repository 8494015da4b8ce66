package com.fenvivo.kompilasilaguregeska;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL; the retriever fetches only what it needs of the
 * file. AssetInfoTask reads a bundled file the same way.
 */
class MetadataFetchTask extends AsyncInfoTask<Object, TrackInfo> {
	private final TrackInfoListener listener;

	MetadataFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(Object... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			open(retriever, files[0]);
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// No answer, or not a file the retriever can read
			return null;
		}
	}

	/**
	 * Opens the retriever on the file, here a URL.
	 */
	void open(MediaMetadataRetriever retriever, Object file) {
		retriever.setDataSource((String) file, new HashMap<String, String>());
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
