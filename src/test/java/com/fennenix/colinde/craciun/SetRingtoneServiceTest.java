/*
 * Starts the ringtone service for two items: one the local station server serves, and one that
 * exists nowhere. A content provider is registered under the media authority so the test can check
 * the broadcasts, the copied file, the default ringtone URI and the inserted media row. The first
 * item must succeed, and the second must report an error naming its file.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * This is the shared prefix of the service's action and extra names, so each key below is
	 * PREFIX plus its short name.
	 */
	private static final String PREFIX = "com.fennenix.colinde.craciun.SetRingtoneService.";

	/** The device's media store: keeps the rows it is given. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Holds every inserted ContentValues in order, so the test can read what the service
		 * stored.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the row count after adding, so the first insert gives id 1, which is the
			// ".../media/1" URI expected below.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void setsATrackAsTheDefaultRingtoneAndReportsAMissingFile() {
		// The server listens on 18086 by default, the port in the first item's URL, and serves
		// stubs/www/files/song1.mp3 there.
		StationServer.start();
		Application app = Host.app();
		// Registering under MediaStore.AUTHORITY sends the service's media inserts to this
		// provider.
		MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HeardBroadcasts heard = HeardBroadcasts.listen(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		// as a screen's setAsRingtone starts it
		AudioItem song = new AudioItem("http://localhost:18086/files/song1.mp3", "Song 1", "", AudioItem.Type.FILE, "", "", "");
		// This relative name is served nowhere, so it should produce the ERROR broadcast.
		AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.FILE, "", "", "");
		for (AudioItem item : new AudioItem[]{song, missing}) {
			app.startService(new Intent(app, SetRingtoneService.class)
					.putExtra(PREFIX + "AUDIO_ITEM", item)
					.putExtra(PREFIX + "AUDIO_FOLDER", "Radio248932/radio_playlist_886536_340820_248932")
					.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		}
		Host.runStartedServices();

		assertEquals(PREFIX + "RINGTONE_SET", heard.intents.get(0).getAction());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song1.mp3");
		// The copy must be as long as the file the server sent.
		assertEquals(new File("stubs/www/files/song1.mp3").length(), copy.length());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// Only one insert happened, so the default ringtone points at row id 1.
		assertEquals(Uri.parse("content://media/external/audio/media/1"), ringtone);
		assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

		assertEquals(PREFIX + "ERROR", heard.intents.get(1).getAction());
		assertTrue(heard.intents.get(1).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.mp3"));
	}
}
