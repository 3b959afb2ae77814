package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs, run from intents and binder calls as a screen and the system make them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.fennenix.colinde.craciun.AudioCache.action.";
	private static final String BROADCAST = "com.fennenix.colinde.craciun.AudioCache.broadcast.";
	private static final String EXTRA = "com.fennenix.colinde.craciun.extra.";
	private static final String SHARED = "audio_cache.dat";
	private static final String OLD = "Radio248932_cache.dat";

	private final List<Intent> heard = new ArrayList<Intent>();
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() {
		// Host first: it drops what an earlier test registered for local broadcasts
		app = Host.app();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the index maps outlive a test, as they outlive a service
		AudioCacheService.registerCache(SHARED, null);
		AudioCacheService.registerCache(OLD, null);
		IntentFilter filter = new IntentFilter();
		for (String event : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		service = Host.bind(AudioCacheService.class);
	}

	private Intent heard(String event) {
		for (Intent intent : heard) {
			if (intent.getAction().equals(BROADCAST + event)) {
				return intent;
			}
		}
		return null;
	}

	private Intent start(String action, String uri) {
		return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	private boolean downloadNotificationShown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification) != null;
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = "http://localhost:18086/files/song1.mp3";
		service.setDownloaded(uri, true);
		File file = new File(service.getCachePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		Host.deliver(start("DELETE", uri));

		assertTrue(Host.await(() -> heard("DELETED") != null));
		assertEquals(file.getPath(), heard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
	}

	@Test
	public void switchingAndMergingCacheFilesKeepTheEntries() throws Exception {
		String old = "http://localhost:18086/files/old.mp3", queued = "http://localhost:18086/files/new.mp3";
		service.switchCache(OLD);
		Host.runStartedServices();
		service.setDownloaded(old, true);
		// a screen on binding: the shared file, then the old per-screen file merged into it
		service.switchCache(SHARED);
		Host.runStartedServices();
		assertTrue("the old file is saved on switching", app.getFileStreamPath(OLD).exists());
		service.setStatus2(queued, CacheItem.CacheState.QUEUED);
		service.mergeAndDelete(OLD);
		Host.runStartedServices();

		assertNotNull(heard("LOADED"));
		assertTrue(service.isCached(old));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(queued).state);
		assertTrue(Host.await(() -> !app.getFileStreamPath(OLD).exists()));
		Host.deliver(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
		Host.runStartedServices();
		AudioCacheMap saved = AudioCacheMap.read(app, SHARED);
		assertTrue(saved.isCached(old));
		assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus(queued));
	}

	@Test
	public void aDownloadErrorIsReported() {
		String unreachable = "http://localhost:1/x.mp3";
		Host.deliver(start("DOWNLOAD", unreachable));
		Host.runStartedServices();

		Intent error = heard("ERROR");
		assertEquals(unreachable, error.getStringExtra(EXTRA + "FILE"));
		assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(unreachable).state);
		assertFalse(downloadNotificationShown());

		Host.deliver(start("DOWNLOAD", ""));
		assertFalse(service.enqueueDownload(""));
		assertFalse("no download notification is left behind", downloadNotificationShown());
	}
}
