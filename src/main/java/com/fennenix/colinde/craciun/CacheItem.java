package com.fennenix.colinde.craciun;

/**
 * One track in the cache index. The index (AudioCacheMap) changes the fields under its lock;
 * others only read them.
 */
public class CacheItem {

	/**
	 * Kept together with the fields of one CacheItem.
	 */
	public enum CacheState {
		/** Nothing is known of the track's file. */
		NONE,
		/** Nothing is in progress: set after a delete, or when the file is already cached. */
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		/** Playing from the cached file. */
		PLAYING,
		/** Playing from the network. */
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** The name of the cached file in the cache folder. */
	public String fileName;
	/** The saved playback position. */
	public int progress;
	/** Where the file is written while it downloads. */
	public String tempPath = "";

	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/** An item that is in no index. */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	/**
	 * The copy is a separate object. Changing it leaves the indexed item alone, and later changes
	 * to the index do not reach it.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem(fileName);
		item.state = state;
		item.downloaded = downloaded;
		item.progress = progress;
		item.tempPath = tempPath;
		return item;
	}
}
