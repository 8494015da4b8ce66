package com.fenvivo.kompilasilaguregeska;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file bundled with the app, from its asset file descriptor.
 */
final class AssetInfoTask extends MetadataFetchTask {
	AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void open(MediaMetadataRetriever retriever, Object file) {
		AssetFileDescriptor asset = (AssetFileDescriptor) file;
		retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
	}
}
