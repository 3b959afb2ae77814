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
 * A service running in a separate thread used to load, expand and save
 * playlists. The current status of the service is recorded in a private
 * SharedPreferences file, and clients are informed about results through
 * local broadcasts.
 */
public class Radio250443_PlaylistManager extends IntentService {
	/**
	 * Action strings are this prefix plus a suffix such as "action.LOAD", while extras use
	 * EXTRA_PREFIX, which lacks the "Radio250443." part, so the two prefixes are not
	 * interchangeable.
	 */
	static final String ACTION_PREFIX = "com.fennenix.colinde.craciun.Radio250443.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.fennenix.colinde.craciun.PlaylistManager.";
	
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It applies only when a LOAD
	 * intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	static final String PREFERENCES_FILE = "com.fennenix.colinde.craciun.Radio250443.PlaylistManager";

	/**
	 * Name of the SharedPreferences entry recording the current status of this
	 * service. Its value should be one of {@link PlaylistStatus}.
	 */
	static final String STATUS_PROPERTY_NAME = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process; it is written from the worker thread and read elsewhere without
	 * synchronization.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The max age is fixed at 0, which turns off the staleness check in loadPlaylist, so any
	 * successfully read file is accepted regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.LOAD",
				null, context, 
				Radio250443_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX +
				"extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX +
				"extra.MAX_AGE_MILLISECS", 
				0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist maintained by this service, or null if there is no
	 * loaded or expanded playlist.
	 * 
	 * @return the currentPlaylist property's value
	 */
	static Playlist getCurrentPlaylist() {
		return Radio250443_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so it also works from other components. An absent
	 * entry yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				Radio250443_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);

		if ((sp != null) && sp.contains(Radio250443_PlaylistManager.STATUS_PROPERTY_NAME))
			status = PlaylistStatus.valueOf(sp.getString(
					Radio250443_PlaylistManager.STATUS_PROPERTY_NAME, status.name()));

		return status;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		Radio250443_PlaylistManager.currentPlaylist = pl;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Radio250443_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio250443_PlaylistManager.getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio250443_PlaylistManager.getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * A broadcast manager used to send status information to clients.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current status of this service. It should be updated whenever it changes.
	 * Initialized to {@link PlaylistStatus#UNKNOWN}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio250443_PlaylistManager() {
		super("Radio250443_PlaylistManager");
	}

	/**
	 * Expands the current playlist with items built from the given
	 * resource-based arrays, and makes the result the current playlist. If the
	 * playlist is expanded successfully and {@code saveExpandedPlaylist} is
	 * set, the playlist is then stored into the given file.
	 * <p>
	 * If this thread is cancelled during expansion, the status is set to
	 * {@link PlaylistStatus#CANCELLED_EXPANDING}, and a broadcast is sent containing
	 * information about the ID of the playlist being expanded. The partially
	 * expanded playlist is not saved, and no PLAYLIST_EXPANDED broadcast is sent.
	 * 
	 * @param filesArrayResId
	 *        the resource ID of an array containing the file properties of the
	 *        items to be used when constructing the playlist
	 * @param titlesArrayResId
	 *        the resource ID of an array containing the title properties of the
	 *        items to be used when constructing the playlist
	 * @param descriptionsArrayResId
	 *        the resource ID of an array containing the description properties
	 *        of the items to be used when constructing the playlist
	 * @param trackTypesArrayResId
	 *        the resource ID of an array containing the track type properties
	 *        of the items to be used when constructing the playlist
	 * @param filename
	 *        full path name of the file where the expanded playlist should be
	 *        stored to when the expansion is finished successfully
	 * @param saveExpandedPlaylist
	 *        whether to save the playlist after it is successfully expanded
	 */
	private void expandPlaylist(int filesArrayResId, int titlesArrayResId, 
			int descriptionsArrayResId, int trackTypesArrayResId, String filename, 
			boolean saveExpandedPlaylist) {
		// Validation happens before any resource is read: with no current playlist there is
		// nothing to expand, and the error broadcast carries neither filename nor ID.
		Playlist playlist = null;
		Resources resources = null;
		Playlist currentPlaylist = Radio250443_PlaylistManager.getCurrentPlaylist();

		if (currentPlaylist == null) {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, null);
			return;
		}

		String playlistId = currentPlaylist.id;
		
		if (this.cancelled) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			playlist = null;
			this.broadcastError(null, currentPlaylist.id);
		} else if ((currentPlaylist != null) && 
				((resources = this.getResources()) != null)) {
			this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
					currentPlaylist.name);
			if (this.expander != null) {

				String[] filesArray = resources.getStringArray(filesArrayResId);
				String[] titlesArray = resources.getStringArray(titlesArrayResId);
				String[] descriptionsArray = resources.getStringArray(
						descriptionsArrayResId); 
				String[] trackTypesArray = resources.getStringArray(
						trackTypesArrayResId); 
				this.expander.ownerClassName = currentPlaylist.ownerClassName;
				this.expander.expandMode = currentPlaylist.expandMode;
				this.expander.shuffleMode = currentPlaylist.shuffleMode;
				this.expander.repeatMode = currentPlaylist.repeatMode;

				playlist = this.expander.
					expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
					build();
			}
		}

		// The expander cancellation check comes first because build() can still return a partial
		// playlist after cancel(); that result must not be published or saved.
		if ((this.expander != null) && this.expander.isCancelled()) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlistId);
		} else if (playlist != null) {
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the playlist that existed before expansion, not the newly
			// built one, and this call happens before the current playlist is replaced.
			AudioService.onPlaylistExpanded(currentPlaylist);

			// Send a broadcast to registered listeners
			if (playlist != null) {
				Intent intent = new Intent();

				intent.setAction(ACTION_PREFIX +
						"broadcast.PLAYLIST_EXPANDED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Save it as the current playlist
				Radio250443_PlaylistManager.setCurrentPlaylist(playlist);
				intent.putExtra(EXTRA_PREFIX +
						"extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(intent);
			}

			if (saveExpandedPlaylist) {
				this.savePlaylist(playlist, filename);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
		}
	}
	
	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable, and the
	 * status records which case occurred. A maxAgeMillisecs of zero or less turns off the age
	 * check.
	 */
	private Playlist loadPlaylist(String playlistFileName,
			long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The timestamp is taken before loading so that the file's age is measured against
				// the start of the request.
				long creationTime = System.currentTimeMillis();

				this.loader.load(this, playlistFileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = creationTime - this.loader.timestamp;

					// A negative age means the file's timestamp lies in the future and is treated
					// as stale. Example: with a max age of 86,400,000 and a file written
					// 90,000,000 ms earlier, the status becomes STALE and null is returned.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Saves the given playlist to the file with the given filename, and sends
	 * a broadcast to all registered listeners.
	 * 
	 * @param playlist playlist to save
	 * @param filename
	 *        full path name of the file where the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, so a later onDestroy or CANCEL that finds
			// this loader acts on the save operation.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			} else {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(ACTION_PREFIX +
							"broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX +
							"extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status is stored both in memory and in SharedPreferences, and commit() writes
	 * synchronously so that getStatus in other components sees the change immediately.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences sp = this.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putString(STATUS_PROPERTY_NAME, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends a broadcast containing error information to all registered
	 * listeners.
	 * 
	 * @param filename
	 *        (optional) associated file property value
	 * @param playlistId
	 *        (optional) ID of the playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status the caller set just beforehand, so setStatus must
		// always be called before broadcastError.
		intent.putExtra(EXTRA_PREFIX +
				"extra.STATUS", this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX +
					"extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX +
					"extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is not marked cancelled when the service is destroyed; only
		// loading is interrupted.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) && 
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((this.expander != null) && 
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;

				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX +
						"extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_PREFIX +
						"extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// A cancellation takes precedence over a result, even when loadPlaylist
					// returned a playlist; the current playlist then remains unchanged.
					if (this.cancelled || 
							((this.loader != null) && this.loader.isCancelled()) || 
							((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PREFIX +
								"broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								EXTRA_PREFIX +
								"extra.STATUS", this.status.name());
						broadcastIntent.putExtra(
								EXTRA_PREFIX +
								"extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PREFIX +
								"broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save it as the current playlist
						Radio250443_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								EXTRA_PREFIX +
								"extra.FILENAME", filename);
						broadcastIntent.putExtra(
								EXTRA_PREFIX +
								"extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
		} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				int filesArrayId = intent.getIntExtra(
						EXTRA_PREFIX +
						"extra.FILES_RES_ID", 0);
				int titlesArrayId = intent.getIntExtra(
						EXTRA_PREFIX +
						"extra.TITLES_RES_ID", 0);
				int descriptionsArrayId = intent.getIntExtra(
						EXTRA_PREFIX +
						"extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayId = intent.getIntExtra(
						EXTRA_PREFIX +
						"extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX +
						"extra.FILENAME");
				// A null filename passes this check, but savePlaylist later rejects it with
				// ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_PREFIX +
						"extra.SAVE_AFTER_EXPANDING", false);

				this.expandPlaylist(filesArrayId, titlesArrayId, 
						descriptionsArrayId, trackTypesArrayId, filename,
						shouldSave);
		} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null current playlist ends
				// in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX +
						"extra.FILENAME");

				this.savePlaylist(Radio250443_PlaylistManager.getCurrentPlaylist(),
						filename);
		} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL action is handled here on the main thread because onHandleIntent runs
		// requests one at a time and would only see CANCEL after the running job had finished.
		if ((intent != null) && "com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;

			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

			// stopSelf() leads to onDestroy, which cancels the same loader and expander a second
			// time.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
