/*
 * Loads a playlist from a local file, expands the loaded playlist from string-array resources, and
 * saves it back, each request running on the IntentService worker thread. Every step records its
 * status in private SharedPreferences, so the static helpers can tell from any context whether a
 * load, expansion or save is under way. Results go out as local broadcasts carrying the filename,
 * playlist id or status. The current playlist sits in a static field, so an expand or save acts on
 * whatever the last load, expansion or setLoadedPlaylist stored. Cancel requests arrive through
 * onStartCommand on the main thread and flag the running loader or expander.
 */
package com.fennenix.colinde.craciun;

import static com.fennenix.colinde.craciun.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fennenix.colinde.craciun.Playlist.PlaylistExpander;
import com.fennenix.colinde.craciun.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250446_PlaylistManager extends IntentService {
	/**
	 * ACTION_ strings pick the branch of onHandleIntent, and BROADCAST_ strings are the actions of
	 * the replies; every one of them starts with getActionPrefix().
	 */
	private static final String ACTION_LOAD = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * These are the extra keys for request intents and result broadcasts; FILENAME appears in
	 * both.
	 */
	private static final String EXTRA_FILENAME = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PACKAGE_PREFIX = "com.fennenix.colinde.craciun.Radio250446.PlaylistManager";
	/**
	 * This key, in the PACKAGE_PREFIX preferences, holds the name() of the last status.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * 86,400,000 ms is 24 hours; it applies when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * onStartCommand writes these on the main thread while onHandleIntent reads them on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Being static, the playlist outlives one service instance and stays reachable through
	 * getLoadedPlaylist; expand and save read it, while load and expand replace it.
	 */
	private static Playlist loadedPlaylist;

	public Radio250446_PlaylistManager() {
		super("Radio250446_PlaylistManager");
	}

	/**
	 * Create an intent to use for starting the manager in order to load a
	 * playlist.
	 *
	 * @param context the application context
	 * @param filename the name of the local file containing the playlist
	 * @return the newly-created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio250446_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// Do not use default max age: a max age of 0 disables the staleness check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Return the status of the last playlist operation.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper wrapper) {
		PlaylistStatus result = UNKNOWN;
		// Reading the status by name lets callers check progress without binding to the service;
		// valueOf maps back the name() that setStatus writes.
		SharedPreferences pref = wrapper.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);

		if ((pref != null) && pref.contains(PLAYLIST_STATUS))
			result = PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS, UNKNOWN.name()));
		return result;
	}

	/**
	 * Returns true if an expansion operation is currently in progress.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getSavedStatus(wrapper) == EXPANDING;
	}

	/**
	 * Returns true if a loading or expansion operation is currently in
	 * progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus saved = getSavedStatus(wrapper);
		return (saved == LOADING) || (saved == EXPANDING);
	}

	/**
	 * Returns true if a save or expansion operation is currently in
	 * progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus saved = getSavedStatus(wrapper);
		return (saved == SAVING) || (saved == EXPANDING);
	}

	/**
	 * Return the prefix to use in action and extra constants.
	 */
	public static String getActionPrefix() {
		return "com.fennenix.colinde.craciun.Radio250446.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
	 * Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or, on cancel or
	 * failure, with the status left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		store = new PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the age measures the file's timestamp
				// against the start of the request.
				final long before = System.currentTimeMillis();

				store.load(this, filename);
				if ((!store.isCancelled()) && (!store.hasFailed())) {
					long age = before - store.timestamp;

					// A max age of zero or less skips the check, and a future timestamp counts as
					// stale. With the default limit, a timestamp 90,000,000 ms old exceeds
					// 86,400,000, so STALE is set.
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						result = store.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(STALE);
				}
			} catch (FileNotFoundException ignoredEx) {
				setStatus(NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Set the status for the last operation.
	 *
	 * @param status the status to be set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and the not-loaded broadcast, and the preference feeds
		// getSavedStatus.
		this.status = status;

		SharedPreferences pref = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so an is... helper called right after sees this
				// status.
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the error status first; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// While saving, the loader is left alone; otherwise a running or pending load is marked
		// cancelled, and a live expander is cancelled too.
		if ((status != SAVING)
				&& (store != null)
				&& (store.isRunning() || store.isPending()))
			store.state = PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 * @param intent the intent to be executed
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// LOADING is set before any work, so isLoadingOrExpanding reports true for the whole
			// load.
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;

				if ((filename != null) && (!"".equals(filename)))
					 playlist = loadPlaylist(filename, maxAgeMillis);
				else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation overrides a result: the flag, a cancelled loader or a cancelled
				// expander each give CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					Intent broadcastIntent = null;

					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This playlist becomes the source for later expand and save requests.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached for stale, missing or unreadable files; the status set during the
					// load, such as STALE or NOT_FOUND, travels in the broadcast.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
    			setStatus(EXPANDING);

    			// Expansion needs a current playlist; with none, it ends in ERROR_EXPANDING with a
    			// broadcast that has neither filename nor id.
    			Playlist source = loadedPlaylist;
    			Playlist playlist = null;

    			if (source != null) {
        			String playlistId = source.id;
					// Each extra names a string-array resource, and the expander receives all four
					// arrays together.
					int fileRID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleRID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeRID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and leaves the choice to the flag;
					// savePlaylist then reports ERROR_SAVING for it.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        			if (cancelled) {
            			setStatus(CANCELLED_EXPANDING);
						broadcastError(null, source.id);
        			}
        			else if (source != null) {
        				Resources resources = getResources();

        				if (resources != null) {
        					expander = new PlaylistExpander(source.id, source.name);
        					if (expander != null) {
        						String[] files = resources.getStringArray(fileRID);
        						String[] titles = resources.getStringArray(titleRID);
        						String[] descriptions = resources.getStringArray(descRID);
        						String[] trackTypes = resources.getStringArray(trackTypeRID);

								// The expanded playlist keeps the source's owner and its expand,
								// shuffle and repeat modes.
								expander.ownerClassName = source.ownerClassName;
								expander.expandMode = source.expandMode;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        					}
        				}
        			}
        			// A cancelled expander takes precedence over any playlist it built.
        			if ((expander != null) && expander.isCancelled()) {
        				setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
        			}
        			else if (playlist != null) {
        				setStatus(EXPANDED);
        				AudioService.onPlaylistExpanded(source);
						Intent broadcastIntent = null;

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later save writes
							// the expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs in the same worker call after the expanded broadcast, moving
						// the status to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
        			}
        			else {
        				setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
        			}
    			}
    			else {
    				setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
    			}
			}
			else if (ACTION_SAVE.equals(action)) {
    			setStatus(SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a new loader held in store, where onStartCommand can reach it. SAVED is
	 * broadcast only when save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		store = new PlaylistLoader(playlist);
		if (store == null)
			return;
		try {
			store.save(this, filename);
			setStatus(SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as a cancel intent arrives, while onHandleIntent may
		// still be busy, and marks the loader and expander cancelled. super still queues the
		// intent, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null)
				store.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Return the currently loaded playlist.
	 * 
	 * @return the playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Set the playlist to be used as the loaded one.
	 *
	 * @param existing the Playlist to be set as loaded.
	 */
	static void setLoadedPlaylist(Playlist existing) {
		// Lets callers supply a playlist for expand or save without a load.
		loadedPlaylist = existing;
	}
}
