package com.fenvivo.kompilasilaguregeska;

import android.preference.PreferenceManager;

/**
 * The user's settings for the audio cache.
 */
public class CachePreferences {
	/**
	 * Whether files may be downloaded into the cache and deleted from it; allowed unless turned off.
	 */
	public static boolean isAllowed() {
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_allowed", true);
	}

	/**
	 * Whether a downloaded flag is kept while its file is still there; on unless turned off.
	 */
	public static boolean isCleanupEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_cleanup", true);
	}

	/**
	 * Whether queued files are downloaded without being asked; off unless turned on.
	 */
	public static boolean isAutoDownloadEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_auto_download", false);
	}
}
