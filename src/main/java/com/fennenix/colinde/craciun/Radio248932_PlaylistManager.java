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
 * <p>Handles some playlist management tasks - loading, expanding and saving a playlist.</p>
 */
public class Radio248932_PlaylistManager extends IntentService {

	private static final String BASE_ACTION_PREFIX = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.";
	private static final String PREFS_NAME = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager";

	private static final String ACTION_LOAD = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// any playlist age is accepted
	private static final long MAX_AGE_MILLISECS_ANY = 0L;
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance; it is replaced on a successful load
	 * or expand, and setCurrentPlaylist can set it from outside.
	 */
	private static Playlist currentPlaylist;

	// flag to know whether the user has manually cancelled a loading or expanding operation
	private volatile boolean cancelled;

	// used to load and save a playlist
	private volatile Playlist.PlaylistLoader loader;
	// used to expand a playlist
	private volatile Playlist.PlaylistExpander expander;

	// used to broadcast status changes
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrored into shared preferences by setStatus so other components can read it through
	 * readStatus without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * <p>Creates an {@code Intent} for loading the playlist stored in the passed
	 * file.</p>
	 * @param context The {@code Context} i.e. the {@code Activity} used to invoke
	 * the load action.
	 * @param filename The name of the file to load the playlist from.
	 * @return an {@code Intent} for loading the playlist from the specified
	 * file, accepting any playlist age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age is forced to MAX_AGE_MILLISECS_ANY (0), so a load started through this intent
		// never reports STALE; the one-day default applies only when the extra is absent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio248932_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_ANY);
		return loadIntent;
	}

	/**
	 * <p>Creates an instance whose worker thread is named after this class.</p>
	 */
	public Radio248932_PlaylistManager() {
		// IntentService runs onHandleIntent on one worker thread, so load, expand and save
		// requests are handled one at a time, in arrival order.
		super(Radio248932_PlaylistManager.class.getSimpleName());
	}

	/**
	 * <p>Handles the load, expand, save and cancel actions.</p>
	 * @param intent An intent containing the action and the parameters required
	 * to perform it.
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (86400000 ms) only when the intent carries no max age
				// extra.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading finishes, so a playlist read before a
					// cancel arrived is discarded rather than published.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned only on success; a failed or cancelled load keeps the
							// previous current playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID,
											currentPlaylist.id);
							broadcaster.sendBroadcast(result); 
						} else {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell the reasons apart.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(result);
						}
					} else {
						// The status is set before broadcasting because broadcastError reads
						// status to fill EXTRA_STATUS.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist partway through this expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpand = false;

					Playlist expanded = null;
					// Resource ids default to 0 when the extra is absent, and getStringArray is
					// called with them below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
															0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
												EXTRA_SAVE_AFTER_EXPANDING,
												false);
					}

					// expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.ownerClassName = playlist.ownerClassName;
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result so an expansion cancelled while running reports
					// CANCELLED_EXPANDING even if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Passed the pre-expansion playlist, before currentPlaylist is replaced
						// with the expanded one.
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							result.putExtra(EXTRA_PLAYLIST_ID,
											currentPlaylist.id);
							broadcaster.sendBroadcast(result);
						}

						if (saveAfterExpand) {
							// Saving runs on this same worker thread, so the EXPANDED broadcast
							// goes out before any SAVED or error broadcast.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// the cancelling is handled in onStartCommand() below
			}
		}
	}

	/**
	 * <p>Saves the specified {@code playlist} in the file with the passed {@code filename}.</p>
	 * @param playlist The {@code Playlist} to store.
	 * @param filename The name of the file which the {@code playlist} to store into.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not return after a successful write falls through to the error
		// broadcast at the end, including a null playlist or filename and an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			Intent result;
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onStartCommand and onDestroy act on this writer while
			// the save runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached also on an IOException, after its stack trace is printed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * <p>Updates the status of this service and the shared preferences, committing the
	 * latter immediately.</p>
	 * @param newStatus the new value for {@linkplain #status}.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Set before the commit so the field and the stored value agree; commit() is synchronous,
		// so readStatus in another component sees the new value right after this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
													   Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * <p>Cancels loading or expanding of a playlist.</p>
	 * @param args An intent containing the parameters to be used to
	 * control the loading or expansion cancelling.
	 */
	@Override
	public int onStartCommand(Intent args, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel reaches a load or expand
		// that is still running; the CANCEL intent is still queued afterwards and does nothing
		// there.
		if (args != null && ACTION_CANCEL.equals(args.getAction())) {
			// Never reset to false, so every later load or expand on this instance counts as
			// cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call is still needed because IntentService queues the intent here and counts
		// the start id for stopping.
		return super.onStartCommand(args, flags, startId);
	}

	/**
	 * <p>Initializes the broadcaster.</p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * <p>If there are ongoing loading or expansion operations, cancels them.</p>
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the written file is not cut short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * <p>Broadcasts an error intent carrying the current status.</p>
	 * @param filename The name of the file for which the error occurred.
	 * @param playlistId the ID of the playlist for which the error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcaster.sendBroadcast(result);
	}

	/**
	 * <p>Gets the prefix to be used for naming intents handled by this class.</p>
	 * @return The prefix to be used for naming intents handled by this class.
	 */
	public static String getActionPrefix() {
		return BASE_ACTION_PREFIX;
	}

	/**
	 * <p>Sets {@linkplain #currentPlaylist}.</p>
	 * @param playlist the new value to assign.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * <p>Loads the playlist stored in the passed file.</p>
	 * @param filename the name of the internal data file storing the playlist.
	 * @param maxAge the maximum playlist age allowed, in milliseconds
	 * from the current moment. If zero or negative, any playlist age is allowed.
	 * @return The loaded {@code Playlist} or {@code null} if the playlist
     * could not be loaded or was too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The current time is taken before reading, so time spent reading does not add
                    // to the age. Example: timestamp 1000, now 5000 gives age 4000, accepted if
                    // maxAge is at least 4000.
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is treated as stale
                    // unless any age is allowed.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    	Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

    /**
     * <p>Reads the status of this playlist manager from the shared preferences
     * and returns it.</p>
     * @return the status as read from the shared preferences, or
     * {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
	static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
										PREFS_NAME,
										Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String currentStatus = prefs.getString("STATUS",
													   PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(currentStatus);
			}
		}
		return result;
	}

	/**
	 * <p>Checks whether an expansion is ongoing.</p>
	 * @return {@code true} if the current status is {@link PlaylistStatus#EXPANDING}.
	 * {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Checks whether the status is one of {@link PlaylistStatus#LOADING} or {@link
	 * PlaylistStatus#EXPANDING}.</p>
	 * @return {@code true} if the current status is one of {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING}. {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Checks whether the status is one of {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.</p>
	 * @return {@code true} if the current status is one of {@link PlaylistStatus#SAVING}
	 * or {@link PlaylistStatus#EXPANDING}. {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Gets the current playlist.</p>
	 * @return the {@linkplain #currentPlaylist current playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
