package com.fenvivo.kompilasilaguregeska;

import android.content.Context;

/**
 * The settings for playing podcast episodes.
 */
final class PodcastPreferences {
	/**
	 * Episodes are streamed: that is the only player there is.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
