package com.fenvivo.kompilasilaguregeska;

import android.content.Context;

/**
 * The label a screen shares when no track is playing.
 */
final class LabelFormatter {
	/**
	 * The label's string resource: the app's name.
	 */
	static int getDefaultLabel(Context context) {
		return R.string.app_name;
	}

	static String getLabel(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
