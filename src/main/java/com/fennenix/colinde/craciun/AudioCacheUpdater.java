package com.fennenix.colinde.craciun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a track as downloaded in a cache index file other than AudioCacheService's current one
 * (AUDIO_CACHE_FILENAME, KEY), using the map registered under that name or else the file itself,
 * and saves the file. The replies SAVED and ERROR carry every extra of the request, so KEY, PATH
 * and the autoplay intent come back. Started as a foreground service, like the saver.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.fennenix.colinde.craciun.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.fennenix.colinde.craciun.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fennenix.colinde.craciun.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.fennenix.colinde.craciun.extra.KEY";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try {
			// A registered map is preferred so that its unsaved changes in memory are written too.
			// Only without one is the file read.
			AudioCacheMap map = AudioCacheService.lookupCache(filename);
			if (map == null) {
				// A missing file throws FileNotFoundException, an IOException, and the reply is
				// ERROR.
				map = AudioCacheMap.read(this, filename);
			}
			// The downloaded flag and the state are both set; each notifies the registered map's
			// listener.
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent.getExtras()));
	}
}
