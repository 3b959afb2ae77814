package com.fennenix.colinde.craciun;

/** Gets the tags a tag task read, on the UI thread; null when the file could not be read or has none. */
interface TrackInfoCallback {

	/**
	 * Both track info callbacks still show dialog 2 when info is null.
	 */
	void onTrackInfo(TrackInfo info);
}
