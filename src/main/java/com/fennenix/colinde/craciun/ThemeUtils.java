package com.fennenix.colinde.craciun;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the toolbar theme, which the screens give to their player controls.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; resourceId is 0 when
		// that value is a literal colour rather than a resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** A context themed with the given theme overlay. */
	public static Context obtainTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themed) {
		// Opaque black when the theme sets no primary text colour.
		return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
	}

	/** The secondary text colour of a themed context, or the fallback when it has none. */
	public static int getSecondaryColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycled in finally, so the array goes back even if getColor throws.
			values.recycle();
		}
	}
}
