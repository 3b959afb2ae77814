package com.fennenix.colinde.craciun;

import android.os.Environment;

/**
 * Whether the cache can be used now. The downloaded tracks live on external storage, so these
 * flags follow its state; a download that cannot reach its server fails in the downloader.
 */
public final class NetworkState {

	private NetworkState() {
	}

	/** The cache folder can be read: external storage is mounted, possibly read-only. */
	public static boolean isCacheAllowed() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Files can be downloaded into the cache folder: external storage is mounted writable. */
	public static boolean isDownloadAllowed() {
		// Read-only storage passes isCacheAllowed but fails here: cached tracks can still be read
		// while downloads are refused.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The cache folder can be written, for downloads and deletes alike. */
	public static boolean isAvailable() {
		// The same check as isDownloadAllowed. No connectivity state is consulted.
		return isDownloadAllowed();
	}
}
