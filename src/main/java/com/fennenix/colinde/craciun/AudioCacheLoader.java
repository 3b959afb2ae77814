package com.fennenix.colinde.craciun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new map and registers it under the file's name
 * (AudioCacheService.registerCache), where AudioCacheService takes it when it hears LOADED. The
 * replies LOADED, FILE_NOT_FOUND and ERROR carry the FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.fennenix.colinde.craciun.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.fennenix.colinde.craciun.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.fennenix.colinde.craciun.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// The map is registered before LOADED goes out, so a receiver of LOADED finds it.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action is the prefix plus the result, e.g. BROADCAST_PREFIX + "LOADED".
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
