/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can ask for progress through
 * the static getStatus helpers without holding the service. The loaded or expanded playlist is
 * kept in a static field that outlives the service instance; the EXPAND and SAVE actions read it
 * back, so they depend on an earlier successful load or a setCurrentPlaylist call. CANCEL intents
 * are acted on in onStartCommand on the main thread, which sets a flag and cancels the active
 * loader or expander; onHandleIntent checks for that cancellation after the work returns.
 */
package com.fennenix.colinde.craciun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread. Results are reported through local broadcasts.
 */
public class Radio250442_PlaylistManager extends IntentService {

	/** Holds the current playlist, or <code>null</code> if there is none. */
	private static Playlist currentPlaylist;

	/**
	 * Builds the explicit LOAD intent for this service. MAX_AGE_MILLISECS is set to 0, and
	 * loadPlaylist checks age only when the maximum is above 0, so a load started this way never
	 * reports STALE.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent =
			new Intent("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.LOAD", null,
				context, Radio250442_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Name of the private preferences file that holds the last status, shared by setStatus and
	 * getStatus.
	 */
	private static final String playlistManagerSharedPrefsName =
		"com.fennenix.colinde.craciun.Radio250442.PlaylistManager";

	/**
	 * The status is stored as the enum constant's name() and read back with valueOf.
	 */
	private static final String sharedPrefStatusKey = "STATUS";

	/**
	 * Matches the start of this service's action and broadcast names, but not the extras' keys,
	 * which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fennenix.colinde.craciun.Radio250442.PlaylistManager.";
	}

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The loader currently in use by this service, or {@code null} if none. */
	private volatile Playlist.PlaylistLoader loader;

	/** The expander currently in use by this service, or {@code null} if none. */
	private volatile Playlist.PlaylistExpander expander;

	/** Local broadcast manager. */
	private LocalBroadcastManager broadcaster;

	/** Set when a cancel request has been received. */
	private volatile boolean cancelled;

	public Radio250442_PlaylistManager() {
		super("Radio250442_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel or
	 * failure from load(), the status is left unchanged, normally at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before load() so the time spent opening doesn't add to the
			// measured age.
			long now = System.currentTimeMillis();
			// load() does not throw on cancel or on failure; it reports them through the flags
			// checked next.
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			// Example: with the 86400000 ms default, a file stamped 25 hours ago is 90000000 ms
			// old, which exceeds the limit, so the result is STALE. A timestamp in the future
			// gives a negative age and is also treated as STALE.
			long ageMilliseconds = now - loader.timestamp;
			if (maxAgeMilliseconds > 0
				&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reports the current status name as the error reason, so setStatus must be called first. The
	 * file name and playlist id extras are added only when they are non-null, so receivers must
	 * allow them to be absent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Static, so the playlist is shared by every caller in the process and survives the
	 * destruction of this service instance.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns. Callers run on the worker thread, so the blocking write stays off
	 * the main thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs =
			this.getSharedPreferences(playlistManagerSharedPrefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(sharedPrefStatusKey, status.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN if no status has been stored yet. The stored name must match a current
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = null;
		prefs =
			contextWrapper.getSharedPreferences(playlistManagerSharedPrefsName, MODE_PRIVATE);

		if (prefs != null && prefs.contains(sharedPrefStatusKey)) {
			status =
				PlaylistStatus.valueOf(prefs.getString(sharedPrefStatusKey,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included because an expand can finish with a save when SAVE_AFTER_EXPANDING is
	 * set.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// An invalid request ends as ERROR_SAVING without ever passing through SAVING.
		if (playlist == null || fileName == null || fileName.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Wraps the playlist in a loader so it can be written. Storing it in the shared field
		// makes this the loader that a cancel or onDestroy acts on during the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				"com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);

			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it has to be in place before
		// any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If currently saving the playlist, don't cancel the save.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// The expander is cancelled whatever the current status is. This differs from the loader,
		// which is left alone while a save is running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads, expands or saves a playlist in a background thread. Communication with the calling
	 * activity takes place through broadcasting.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is set before the file name is checked, so a missing name still moves
				// the status on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String fileName =
					intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent. Intents from
				// createLoadIntent always carry 0, which turns the age check off.
				long maxAgeMilliseconds =
					intent.getLongExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (fileName != null && !fileName.equals("")) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

					// Cancellation may have been signalled through the flag or through the
					// loader/expander, either of which may be null.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist becomes current before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist gets the playlist that was
							// just loaded.
							setCurrentPlaylist(playlist);

							broadcastIntent.putExtra(
								"com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra(
								"com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// STATUS tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or the LOADING status left by a cancel or failure from
						// load().
						broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME",
							fileName);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding works on the current playlist. If none is set, the request ends as
				// ERROR_EXPANDING, and the error broadcast carries neither a file name nor an id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				Playlist preExpandedPlaylist = Radio250442_PlaylistManager.getCurrentPlaylist();
				if (preExpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so the later cancel and error broadcasts can name the
				// playlist.
				String playlistId = preExpandedPlaylist.id;

				// The four string-array resource ids default to 0. A caller has to supply real
				// ids, because getStringArray throws Resources.NotFoundException for 0.
				int filesResId =
					intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId =
					intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId =
					intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId =
					intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName =
					intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
				// Only an empty file name blocks the save here. A null name passes, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
					!("".equals(fileName))
						&& intent.getBooleanExtra(
							"com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					// Processing goes on, so the missing expanded playlist is reported below too.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpandedPlaylist.id);
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
							preExpandedPlaylist.id, preExpandedPlaylist.name);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The owner and the expand, shuffle and repeat modes are copied from
							// the pre-expanded playlist onto the expander before expand() runs.
							expander.ownerClassName = preExpandedPlaylist.ownerClassName;
							expander.expandMode = preExpandedPlaylist.expandMode;
							expander.shuffleMode = preExpandedPlaylist.shuffleMode;
							expander.repeatMode = preExpandedPlaylist.repeatMode;

							expandedPlaylist =
								expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancelled expander takes precedence over any playlist it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the pre-expanded playlist, and this happens before the
					// current playlist is replaced by the expanded one.
					AudioService.onPlaylistExpanded(preExpandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expandedPlaylist);

						broadcastIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so the stored status ends as
					// SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName =
					intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");

				// If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
				savePlaylist(Radio250442_PlaylistManager.getCurrentPlaylist(), fileName);
			} else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is how a cancel can reach work
	 * that is already running in onHandleIntent. The CANCEL intent is still passed on and queued,
	 * where it matches an empty branch. The cancelled flag stays set for the rest of this
	 * instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.CANCEL".equals(action)) {
				// Note that the flag is set even if the loader/expander haven't been created
				// yet.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
