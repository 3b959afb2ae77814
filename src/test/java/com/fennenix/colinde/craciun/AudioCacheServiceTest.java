/*
 * Tests the cache service by driving it as screens and the system do: each test binds one running
 * instance through Host, sends it start intents with Host.deliver or calls its binder methods
 * directly, and then checks three things, namely the local broadcasts a HeardBroadcasts receiver
 * kept, the files on disk, and the index read back with AudioCacheMap. Work a command starts
 * elsewhere only completes once Host.runStartedServices or Host.await runs it.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stationserver.StationServer;

/** The cache service's jobs, run from intents and binder calls as a screen and the system make them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The tests build every action, broadcast and extra name by appending a verb such as DOWNLOAD
	 * or DELETED to these prefixes, so the prefixes must match the ones the service uses.
	 */
	private static final String ACTION = "com.fennenix.colinde.craciun.AudioCache.action.";
	private static final String BROADCAST = "com.fennenix.colinde.craciun.AudioCache.broadcast.";
	private static final String EXTRA = "com.fennenix.colinde.craciun.extra.";
	/**
	 * SHARED is the index all screens use; OLD is a per-screen index that the merge test folds
	 * into SHARED and then expects to see deleted.
	 */
	private static final String SHARED = "audio_cache.dat";
	private static final String OLD = "Radio248932_cache.dat";

	private HeardBroadcasts heard;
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
		// Only these five broadcasts are kept, in arrival order; heard(event) gives the first of
		// an event, or null while none has come.
		heard = HeardBroadcasts.listen(app, BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ERROR",
				BROADCAST + "SAVED", BROADCAST + "LOADED");
		// Host keeps this instance in its running map, so Host.deliver starts later commands on
		// this same object instead of building a new one.
		service = Host.bind(AudioCacheService.class);
	}

	private Intent heard(String event) {
		return heard.first(BROADCAST + event);
	}

	/**
	 * The source URI goes in the FROM_URI extra and the intent has no data, so an empty string
	 * still reaches the service as a value.
	 */
	private Intent start(String action, String uri) {
		return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	/**
	 * This is null once the service has cancelled the notification, so it tells "shown" from
	 * "removed".
	 */
	private boolean downloadNotificationShown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification) != null;
	}

	/**
	 * The notification is checked between deliver and runStartedServices, while the download is
	 * still pending; DOWNLOADED and SAVED exist only after the started work has run.
	 */
	@Test
	public void downloadPutsTheFileInTheCacheAndSavesTheIndex() throws Exception {
		StationServer.start();
		String uri = "http://localhost:18086/files/song1.mp3";
		service.switchCache(SHARED);
		Host.deliver(start("DOWNLOAD", uri));
		assertTrue(downloadNotificationShown());
		Host.runStartedServices();

		Intent downloaded = heard("DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(service.getCachePath(uri), file.getPath());
		// The length must equal that of the served file, which shows the whole body was written
		// and not just a part of it.
		assertEquals(new File("stubs/www/files/song1.mp3").length(), file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		assertFalse(downloadNotificationShown());
		assertNotNull(heard("SAVED"));
		// The index is read from the file rather than from the service's memory, so this proves
		// the save reached disk.
		assertTrue(AudioCacheMap.read(app, SHARED).isCached(uri));
	}

	/** A file the index holds as downloaded. */
	private File cached(String uri) throws Exception {
		// The index entry is set before the file exists; createNewFile then fails if an earlier
		// test left a file at that path.
		service.setDownloaded(uri, true);
		File file = new File(service.getCachePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = "http://localhost:18086/files/song1.mp3";
		File file = cached(uri);

		Host.deliver(start("DELETE", uri));

		// Host.await runs the main looper until DELETED arrives or ten seconds pass, because the
		// delete finishes after deliver returns.
		assertTrue(Host.await(() -> heard("DELETED") != null));
		assertEquals(file.getPath(), heard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// A deleted entry drops back to READY and stays in the index; it is not removed.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
	}

	@Test
	public void aDeleteEndingAfterTheServiceIsGoneIsStillReported() throws Exception {
		String uri = "http://localhost:18086/files/song1.mp3";
		File file = cached(uri);

		// True means the delete was started; destroying the service right away must not lose the
		// DELETED broadcast or leave the file behind.
		assertTrue(service.deleteCachedFile(uri));
		service.onDestroy();
		assertTrue(Host.await(() -> heard("DELETED") != null));
		assertFalse(file.exists());
	}

	@Test
	public void switchingAndMergingCacheFilesKeepTheEntries() throws Exception {
		String old = "http://localhost:18086/files/old.mp3", queued = "http://localhost:18086/files/new.mp3";
		service.switchCache(OLD);
		// Running started work after each switch lets any load the switch began finish before the
		// test changes entries.
		Host.runStartedServices();
		service.setDownloaded(old, true);
		// a screen on binding: the shared file, then the old per-screen file merged into it
		service.switchCache(SHARED);
		Host.runStartedServices();
		assertTrue("the old file is saved on switching", app.getFileStreamPath(OLD).exists());
		service.setStatus(queued, CacheItem.CacheState.QUEUED);
		// The merge should add OLD's downloaded entry to SHARED while keeping SHARED's own QUEUED
		// entry, and then delete the OLD file.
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
		// Port 1 on localhost refuses the connection, so the download fails quickly.
		String unreachable = "http://localhost:1/x.mp3";
		Host.deliver(start("DOWNLOAD", unreachable));
		Host.runStartedServices();

		Intent error = heard("ERROR");
		// An error reports the URI under FILE, not FROM_URI.
		assertEquals(unreachable, error.getStringExtra(EXTRA + "FILE"));
		assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(unreachable).state);
		assertFalse(downloadNotificationShown());

		// An empty URI is refused: enqueueDownload returns false and delivering it leaves no
		// notification posted.
		Host.deliver(start("DOWNLOAD", ""));
		assertFalse(service.enqueueDownload(""));
		assertFalse("no download notification is left behind", downloadNotificationShown());
	}
}
