package com.fennenix.colinde.craciun;

import android.content.Context;

/** The player settings the screens read when they start. */
public final class PodcastPreferences {

	/**
	 * Static members only; the private constructor blocks instances.
	 */
	private PodcastPreferences() {
	}

	/** Radio screens always stream. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
