package com.fennenix.colinde.craciun;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: the tracks the cache knows, keyed by their uri. AudioCacheService changes it on
 * the main thread, the screens' sync tasks and the updater on others, so every access takes the
 * map's lock. A cache index file (see read and write) holds one map as a JSON object.
 */
public class AudioCacheMap {

	/** Told when a file of the cache has been deleted, or could not be. */
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/** A map that stands for no index. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile, so a listener set on one thread is seen by the others without the lock.
	 */
	volatile AudioCacheListener.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setDownloaded(String key, boolean value) {
		CacheItem.CacheState state;
		// The state is read under the lock, but the listener is called after it is released, so a
		// slow listener never holds up other threads.
		synchronized (this) {
			CacheItem item = track(key);
			item.downloaded = value;
			state = item.state;
		}
		changed(key, state);
	}

	public void setProgress(String key, int value) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = track(key);
			item.progress = value;
			state = item.state;
		}
		changed(key, state);
	}

	public void setStatus(String key, CacheItem.CacheState value) {
		synchronized (this) {
			track(key).state = value;
		}
		changed(key, value);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		// An unknown track reads as NONE and, unlike the setters, is not added to the index.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/** The index says the track's file has been downloaded. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * The path of the cached file of a track. A key the index does not know is taken as the name of
	 * a file in the cache folder, such as an item's fileName.
	 */
	public synchronized String getCachePath(String key) {
		CacheItem item = items.get(key);
		// An unknown key such as "a.mp3" gives <cache folder>/a.mp3.
		return new File(getDirectory(), item != null ? item.fileName : key).getPath();
	}

	/** The cache folder, the app's own folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.fennenix.colinde.craciun/files/audio").getPath();
	}

	/** The file FileDownloader writes while it downloads the track. */
	public String getTempPath(String key) {
		// E.g. an item with fileName "<hash>-song.mp3" downloads into <cache
		// folder>/<hash>-song.mp3.part.
		return getCachePath(key) + ".part";
	}

	public synchronized void setTempPath(String key, String path) {
		track(key).tempPath = path;
	}

	/** The track's item; an empty one for a track the index does not know. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/** Takes every track of the other map; where both know a track, the other map's item wins. */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under the other map's lock and stored under this one's, never both at
		// once, so two maps merging into each other cannot deadlock. Copies also keep the two maps
		// from sharing items.
		Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/**
	 * Callers hold the lock. A key the index does not know gets a new item on first use.
	 */
	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(fileNameFor(key));
			items.put(key, item);
		}
		return item;
	}

	// Every change reaches the listener, which marks the index as changed so that it is saved.
	private void changed(String key, CacheItem.CacheState state) {
		AudioCacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	// The uri's last segment, kept readable for the download notification, behind the uri's hash so
	// that two tracks of the same name on different servers get different files.
	private static String fileNameFor(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// A negative hashCode prints as eight hex digits with no minus sign.
		String hash = Integer.toHexString(key.hashCode());
		// The last segment comes back decoded and can hold '/', which would otherwise point
		// outside the cache folder.
		return name != null ? hash + "-" + name.replace('/', '_') : hash;
	}

	/** Reads a cache index file from the app's files; FileNotFoundException if there is none. */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				text.write(buffer, 0, n);
			}
			// UTF-8, as write encodes it.
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// A missing entry or field raises JSONException, which fails the whole read as an
				// IOException naming the file.
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem(entry.getString("fileName"));
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.downloaded = entry.getBoolean("downloaded");
				item.progress = entry.getInt("progress");
				// tempPath is not in the file, so items read back have none.
				map.items.put(key, item);
			}
			return map;
		} catch (JSONException e) {
			throw new IOException(filename + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	/** Writes the map as a cache index file into the app's files. */
	public void write(Context context, String filename) throws IOException {
		String text;
		try {
			JSONObject json = new JSONObject();
			// The JSON is built under the lock; the slow file write happens after it is released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject()
							.put("fileName", item.fileName)
							.put("state", item.state.name())
							.put("downloaded", item.downloaded)
							.put("progress", item.progress));
				}
			}
			text = json.toString();
		} catch (JSONException e) {
			throw new IOException(filename + ": " + e.getMessage(), e);
		}
		// MODE_PRIVATE replaces any earlier contents of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
