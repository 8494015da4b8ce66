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
}
