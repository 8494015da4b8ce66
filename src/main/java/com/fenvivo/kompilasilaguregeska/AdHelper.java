package com.fenvivo.kompilasilaguregeska;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is loaded, and the ad
 * container stays empty.
 */
final class AdHelper {
	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void resume() {
	}
}
