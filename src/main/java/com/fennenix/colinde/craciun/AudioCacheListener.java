package com.fennenix.colinde.craciun;

/**
 * What the holder of a cache index lets others change on an item, keyed by the track's uri.
 */
public interface AudioCacheListener {

	void setDownloaded(String key, boolean value);

	/** Sets the saved playback position of the track; 0 starts it from the beginning. */
	void setProgress(String key, int value);

	void setStatus(String key, CacheItem.CacheState value);

	/** Told of every change of an item in a cache index. */
	interface StatusListener {
		/**
		 * status is the item's state after the change, also when only downloaded or progress
		 * changed.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
