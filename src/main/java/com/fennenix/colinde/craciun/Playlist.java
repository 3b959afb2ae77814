package com.fennenix.colinde.craciun;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The list of stations and tracks of one radio screen, with the track being played and the
 * shuffle and repeat modes. Playlists are made by a {@link PlaylistExpander} and stored by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

	/** Stored by name in the preferences. */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Stored by name in the preferences. */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** The remote playlists among the entries are expanded without asking. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user skipped, or the track came to its end. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * Shared by all playlists; shuffle draws from it.
	 */
	private static final Random RANDOM = new Random();

	/** The station path; two playlists with the same id are the same station's. */
	public String id;
	public String name;
	/** The assets sub-folder the bundled tracks are read from. */
	public String folder;
	/** The screen that shows this playlist, so the service can open it again. */
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	/** What the service does with this playlist; never null, the screens save its name. */
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	// when the list was built from its sources; saving keeps it, so a saved list can grow stale
	private final long timestamp;

	private Playlist(String id, String name, String folder, List<AudioItem> items, long timestamp) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = items;
		this.timestamp = timestamp;
		// -1 only for an empty list. setCurrentIndex accepts only valid indexes, so a non-empty
		// playlist never returns to -1.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when the playlist is empty. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of the list is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches no item.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The uri of the item at the index, or null; the audio cache keys its entries by it. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The other playlist is the same station's, whatever its items and position. */
	public boolean matches(Playlist other) {
		// Ids compare by value; two null ids match.
		return other != null && (id != null ? id.equals(other.id) : other.id == null);
	}

	/** The other playlist is this very object. */
	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	/** Moves one track back, from the first to the last. */
	public void previous() {
		int size = items.size();
		if (size != 0) {
			// Adding size first keeps the operand non-negative. With 5 tracks at index 0: (0 + 5 -
			// 1) % 5 = 4, the last.
			currentIndex = (currentIndex + size - 1) % size;
		}
	}

	/**
	 * Moves to the next track as the modes say. Shuffle picks another track at random. At the
	 * end of the list a skip wraps to the first track, and so does a track that ends under
	 * ALL_TRACKS; under OFF it stops there. A track that ends under ONE_TRACK is played again.
	 * @return whether there is a track to play now.
	 */
	public boolean advance(AdvanceMode mode) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// Only a track that ends repeats. A skip under ONE_TRACK moves on like any other.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Shuffle ignores the end of the list and the OFF mode, so a shuffled playlist never stops
		// by itself. With one track it falls through to the sequential steps.
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			int next = RANDOM.nextInt(size - 1);
			// Drawing from size - 1 and shifting values at or above the current index up by one
			// never repeats the current track, and it keeps the others equally likely. With 4
			// tracks at index 2: 0 -> 0, 1 -> 1, 2 -> 3.
			currentIndex = next < currentIndex ? next : next + 1;
			return true;
		}
		if (currentIndex + 1 < size) {
			currentIndex++;
			return true;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
			// The index stays on the last track.
			return false;
		}
		currentIndex = 0;
		return true;
	}

	/** The screens call it before comparing playlists; there is nothing to set up. */
	public static void ensureInitialized() {
	}

	/**
	 * Whether some entry of the screen's arrays is a remote playlist, which only the playlist
	 * manager can expand. Reads the types alone; the files are fetched only when expanding.
	 */
	public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
		for (String type : ctx.getResources().getStringArray(typesResId)) {
			if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes playlists from a screen's arrays. A screen uses it with its Context, without network:
	 * the playlist its arrays give as they are, or a seed without tracks that the playlist
	 * manager expands. The manager uses it with the seed's id and name: its build() fetches the
	 * remote playlists among the entries, on the manager's worker thread.
	 */
	public static class PlaylistExpander {

		private static final int TIMEOUT_MILLIS = 5000;

		/** The station path; on the screen's side it is also the playlist's id. */
		public String path;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;
		private final boolean fetching;
		private final List<AudioItem> entries = new ArrayList<AudioItem>();
		/**
		 * build() alone sets it, so it never becomes CANCELLED; a cancel shows here as FAILED.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private volatile boolean cancelled;

		/** The screen's side: nothing is fetched. */
		public PlaylistExpander(Context ctx) {
			id = null;
			fetching = false;
		}

		/** The manager's side: the new playlist keeps the seed's id and name. */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			path = name;
			fetching = true;
		}

		/** Records the entries of the screen's arrays. */
		public PlaylistExpander addTracks(Context ctx, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources res = ctx.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Records the entries; the four arrays line up index for index. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The titles, descriptions and types arrays must be at least as long as files, or
			// ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; i < files.length; i++) {
				// Artist, album and year start empty; the arrays carry none.
				entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(trackTypes[i]),
						"", "", ""));
			}
			return this;
		}

		/**
		 * The playlist of the recorded entries. On the manager's side each remote playlist is
		 * replaced by its entries and a dead one is left out; then null is returned when the
		 * expansion was cancelled or nothing is left.
		 */
		public Playlist build() {
			state = PlaylistLoader.LoadState.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (AudioItem entry : entries) {
				if (cancelled) {
					break;
				}
				// On the screen's side a remote playlist stays as a single entry.
				if (fetching && entry.type == AudioItem.Type.PLAYLIST) {
					try {
						// A failing remote playlist adds nothing. A malformed #EXTINF line, one
						// without a comma or with a length that is not a number, throws a
						// RuntimeException, caught here with the I/O errors.
						items.addAll(fetch(entry));
					} catch (IOException | RuntimeException e) {
						// unreachable or not a playlist: the other entries still make a list
					}
				} else {
					items.add(entry);
				}
			}
			// A cancel gives null on either side. An empty list is a failure only on the manager's
			// side; a screen may build an empty playlist.
			if (cancelled || (fetching && items.isEmpty())) {
				state = PlaylistLoader.LoadState.FAILED;
				return null;
			}
			// On the screen's side id is null, so path serves as the id; path also becomes the
			// name and the folder.
			String playlistId = fetching ? id : path;
			// The build time is what a saved copy keeps and what its age is checked against.
			Playlist playlist = new Playlist(playlistId, path, path, items, System.currentTimeMillis());
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			state = PlaylistLoader.LoadState.DONE;
			return playlist;
		}

		/** Called from the main thread; build() stops before its next entry. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		/**
		 * The entries of an extended M3U playlist: "#EXTINF:seconds,title" then the uri, which may
		 * be relative to the playlist's. A length of -1 marks a live stream.
		 */
		private static List<AudioItem> fetch(AudioItem playlist) throws IOException {
			URL url = new URL(playlist.uri);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Each limit is 5 seconds: one for connecting, one for each read.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(playlist.uri + ": HTTP " + connection.getResponseCode());
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<AudioItem> items = new ArrayList<AudioItem>();
				String title = null;
				boolean live = false;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// The length is the first word after the tag: "#EXTINF:-1 a=b,Title" gives
						// -1, a live stream; "#EXTINF:215,Title" gives a 215-second file.
						String seconds = line.substring("#EXTINF:".length(), comma).trim().split(" ")[0];
						live = Double.parseDouble(seconds) < 0;
						title = line.substring(comma + 1).trim();
					} else if (line.length() != 0 && !line.startsWith("#")) {
						// A relative line such as "a.mp3" resolves against the playlist's own URL,
						// into its folder.
						String uri = new URL(url, line).toString();
						items.add(new AudioItem(uri, title != null ? title : uri, playlist.description,
								live ? AudioItem.Type.LIVE : AudioItem.Type.FILE, "", "", ""));
						// Title and live apply only to the next uri line.
						title = null;
						live = false;
					}
				}
				if (items.isEmpty()) {
					// An empty list fails like an unreachable one, so build() leaves it out.
					throw new IOException(playlist.uri + ": no entries");
				}
				return items;
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's private storage. load() reads the
	 * file and its timestamp, so the age can be checked before getPlaylist() makes the playlist.
	 */
	public static class PlaylistLoader {

		/** Only CANCELLED is set from outside, from the main thread. */
		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile because cancel is set on the main thread while load runs on another.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was built, not when it was saved. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		/** For loading. */
		public PlaylistLoader() {
			this(null);
		}

		/** For saving the playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a cancelled load returns without reading. */
		public void load(Context ctx, String name) throws IOException {
			// A load cancelled before it starts leaves json null, so getPlaylist then throws.
			if (!start()) {
				return;
			}
			// Any exception, such as a missing file, ends the load as FAILED unless it was
			// cancelled.
			LoadState end = LoadState.FAILED;
			try {
				String text = read(ctx.openFileInput(name));
				// A cancel during the read returns with json still null; finish keeps CANCELLED.
				if (isCancelled()) {
					return;
				}
				JSONObject read = new JSONObject(text);
				// A missing timestamp throws before json is set, so a failed load never leaves a
				// playlist behind.
				timestamp = read.getLong("timestamp");
				json = read;
				end = LoadState.DONE;
			} catch (JSONException e) {
				// Wrapped so that callers handle IOException alone.
				throw new IOException(name + " holds no playlist", e);
			} finally {
				finish(end);
			}
		}

		/** The playlist that load() read. */
		public Playlist getPlaylist(Context ctx) throws IOException {
			if (json == null) {
				throw new IOException("no playlist was loaded");
			}
			// IllegalArgumentException comes from valueOf on an unknown enum name.
			try {
				JSONArray list = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>(list.length());
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					items.add(new AudioItem(text(item, "uri"), text(item, "title"), text(item, "description"),
							AudioItem.Type.valueOf(item.getString("type")), text(item, "artist"),
							text(item, "album"), text(item, "year")));
				}
				Playlist loaded = new Playlist(text(json, "id"), text(json, "name"), text(json, "folder"), items,
						timestamp);
				loaded.ownerClassName = text(json, "ownerClassName");
				loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// An out-of-range saved index is ignored, leaving 0, or -1 for an empty list.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("the playlist is damaged", e);
			}
		}

		/** Writes the playlist given to the constructor; the managers never cancel a save. */
		public void save(Context ctx, String name) throws IOException {
			// The result is ignored, so a save runs even after a cancel; finish then leaves
			// CANCELLED in place.
			start();
			LoadState end = LoadState.FAILED;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.type.name())
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year));
				}
				JSONObject saved = new JSONObject()
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("folder", playlist.folder)
						.put("ownerClassName", playlist.ownerClassName)
						.put("expandMode", playlist.expandMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex)
						.put("timestamp", playlist.timestamp)
						.put("items", items);
				// The whole file is replaced, readable only by this app.
				OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(saved.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// The build time, carried over unchanged, as the field's comment says.
				timestamp = playlist.timestamp;
				end = LoadState.DONE;
			} catch (JSONException e) {
				throw new IOException("the playlist cannot be written", e);
			} finally {
				finish(end);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** Ended without a playlist. */
		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		// a cancel set from the main thread is never overwritten
		private boolean start() {
			// Once CANCELLED, the state is never changed by start or finish.
			if (isCancelled()) {
				return false;
			}
			state = LoadState.RUNNING;
			return true;
		}

		private void finish(LoadState end) {
			if (!isCancelled()) {
				state = end;
			}
		}

		// a missing key stands for null, as JSONObject.put leaves a null value out
		private static String text(JSONObject object, String key) throws JSONException {
			// isNull is true both for a missing key and for a JSON null.
			return object.isNull(key) ? null : object.getString(key);
		}

		private static String read(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}
	}
}
