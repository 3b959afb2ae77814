/*
 * Reads a remote track's tags in the background with MediaMetadataRetriever, then gives the result
 * to the callback on the UI thread, or null when the URL cannot be opened.
 */
package com.fennenix.colinde.craciun;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track (not a live stream) from its URL. */
final class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	ShoutcastInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL given to execute is read.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
