/*
 * Reads a bundled track's tags on a background thread and passes them, or null when the retriever
 * cannot open the track, to the callback on completion.
 */
package com.fennenix.colinde.craciun;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track bundled in the assets; the descriptor is closed afterwards. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the track's part of the asset file the descriptor
			// points into.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		} finally {
			// Runs on success and failure alike, so the descriptor is closed on both paths.
			try {
				file.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
