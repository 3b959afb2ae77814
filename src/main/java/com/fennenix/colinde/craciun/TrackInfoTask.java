package com.fennenix.colinde.craciun;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup of the track info dialog. The screens keep the running one as this type so
 * that cancelling the progress dialog can cancel it; a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * The tags of the file the retriever was pointed at, or null when it has none. The retriever
	 * is released.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A file with none of the four tags counts as having no tags, so callers get null
			// rather than an all-null TrackInfo.
			if (title == null && artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(title, artist, album, year);
		} finally {
			// Released in finally, so the retriever is freed even if extractMetadata throws.
			release(retriever);
		}
	}

	// release() declares IOException from API 29 on.
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
