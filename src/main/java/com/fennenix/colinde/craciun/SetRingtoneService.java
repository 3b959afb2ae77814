package com.fennenix.colinde.craciun;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM) is copied from the assets under AUDIO_FOLDER, or
 * from its URL, into the public folder of that kind of sound, entered in MediaStore and made the
 * default. The screen hears RINGTONE_SET, or ERROR with the ERROR_MESSAGE. The screen has checked
 * the storage, the permissions and that the track is no live stream before starting it.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.fennenix.colinde.craciun.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is no request, and no broadcast is sent.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without this extra the type is TYPE_RINGTONE, and the file goes to the ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			File file = copy(item, folder, type);
			// Copy, then register, then set the default: if either earlier step fails, the current
			// default sound stays as it was.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (IOException e) {
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Receivers' filters must list CATEGORY_DEFAULT, because an intent with a category matches
		// only filters that contain it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track into the public folder for the type, under the name its uri ends with. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result is not checked. If the folder cannot be made, the FileOutputStream below
		// throws and ERROR is sent.
		dir.mkdirs();
		// The name is the last segment of the uri, so "dir/song.mp3" becomes "song.mp3" and
		// overwrites an earlier copy with that name.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		InputStream in;
		// An asset path is taken relative to the asset root and prefixed by folder unless folder
		// is null or empty. For example, "audio" and "a.mp3" give "audio/a.mp3".
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		// The outer finally closes in even when the output file cannot be opened.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				// read gives -1 only at the end of the stream; a read of 0 bytes writes nothing
				// and the loop goes on.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** Enters the file in MediaStore as a sound of the type, in place of an earlier entry. */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		// The row for the same path is deleted first, so after the insert the path has one entry
		// only.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// A type other than these three is copied to the ringtones folder but gets none of the
		// three flags.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = resolver.insert(table, values);
		// insert gives null when the provider takes no row; that becomes an ERROR broadcast.
		if (uri == null) {
			throw new IOException("MediaStore did not take " + path);
		}
		return uri;
	}
}
