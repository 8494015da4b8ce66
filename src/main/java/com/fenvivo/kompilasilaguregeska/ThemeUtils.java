package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme.
 */
final class ThemeUtils {
	/**
	 * The resource an attribute of the theme names, or 0.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The colour of an attribute of the theme, or 0.
	 */
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	static int getTitleColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	static int getSubtitleColor(Context context, int fallback) {
		int color = resolveColor(context, android.R.attr.textColorSecondary);
		return color != 0 ? color : fallback;
	}
}
