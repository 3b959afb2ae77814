package com.fennenix.colinde.craciun;

import android.content.Context;

/**
 * The name the share text uses when nothing is playing: "Listening to" the app. A screen keeps
 * the name's string resource id (-1 until it asks for the default).
 */
public final class ColorUtil {

	private ColorUtil() {
	}

	/** The string resource id of the default name: the app's label. */
	public static int getAccentColor(Context context) {
		// This is 0 when the label is a plain string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int resId) {
		// A resource id of 0 or -1 falls back to the label loaded from the package manager. That
		// works even when labelRes is 0.
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
