package com.fennenix.colinde.craciun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Keeps the local broadcasts of some actions, as a screen's receiver would hear them. */
final class HeardBroadcasts extends BroadcastReceiver {
	/**
	 * Intents are kept in the order they arrive and are never cleared, so first returns the
	 * earliest one.
	 */
	final List<Intent> intents = new ArrayList<Intent>();

	static HeardBroadcasts listen(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent only matches when every category it carries is in the filter; adding DEFAULT
		// lets intents that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		HeardBroadcasts heard = new HeardBroadcasts();
		LocalBroadcastManager.getInstance(context).registerReceiver(heard, filter);
		return heard;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
	}

	/** The first broadcast of the action, or null. */
	Intent first(String action) {
		for (Intent intent : intents) {
			if (intent.getAction().equals(action)) {
				return intent;
			}
		}
		return null;
	}
}
