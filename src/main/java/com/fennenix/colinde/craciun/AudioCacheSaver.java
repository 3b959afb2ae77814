package com.fennenix.colinde.craciun;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache index file's name (AudioCacheService.lookupCache) to
 * that file, and replies SAVED or ERROR with the FILENAME. AudioCacheService starts it as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.fennenix.colinde.craciun.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.fennenix.colinde.craciun.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// In onCreate, before any intent is handled, so the service is in the foreground as early
		// as possible after startForegroundService.
		startForeground(this);
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, as it must be within
	 * seconds; the notification goes when the service stops. It uses the channel AudioCacheService
	 * made before starting it.
	 */
	static void startForeground(Service service) {
		// The saver and the updater share this notification id, so they show in one slot rather
		// than two.
		service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat
				.Builder(service.getApplicationContext(), "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// No map registered under the name means nothing is written and the reply is ERROR.
		AudioCacheMap map = AudioCacheService.lookupCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A reply goes out on every path, so a waiting AudioCacheService always hears back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
	}
}
