package com.fennenix.colinde.craciun;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's client, which cannot be had here: it loads no ad and leaves the
 * ad container empty and hidden.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** Would load a banner into the container; the stand-in hides the empty container. */
	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Would reload the ads when a screen comes back; the stand-in has none to reload. */
	public static void refresh() {
	}
}
