/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. A
 * cancel request is caught earlier, in onStartCommand on the main thread, so it can reach a load
 * or expansion that is already running. Each step records a PlaylistStatus in the status field and
 * in private SharedPreferences through writeStatus, and the static readStatus helpers let other
 * components query it. Outcomes go out as local broadcasts carrying the file name, playlist id or
 * status. The static currentPlaylist links the requests: a successful load sets it, expand uses it
 * as the base and replaces it with the result, and save writes whatever it holds.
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

public class Radio250607_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast string below begins with this prefix, which getActionPrefix
	 * returns.
	 */
	public static final String ACTION_PREFIX = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.";

	public static final String ACTION_LOAD = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.SAVE";

	/**
	 * Extras are shared between request intents and result broadcasts; EXTRA_FILENAME, for
	 * instance, is read from LOAD and SAVE requests and also written into LOADED, NOT_LOADED,
	 * SAVED and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant's name(), taken from the status field at the moment a
	 * NOT_LOADED or ERROR broadcast is built.
	 */
	public static final String EXTRA_STATUS = "com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.ERROR";

	/**
	 * The status lives in this private preferences file under PREFERENCES_KEY_STATUS, so it
	 * outlives the service instance and readStatus can read it from any context.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.fennenix.colinde.craciun.Radio250607.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";	
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Mirrors the last value passed to writeStatus; broadcasts read it to report how a request
	 * ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist survives between service instances: an IntentService stops once its
	 * queue is empty, and a later EXPAND or SAVE request must still find the playlist a LOAD
	 * produced.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader and expander are replaced on the worker thread and cancelled from onStartCommand and
	 * onDestroy on the main thread; loader also holds the object used for saving.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;

	public Radio250607_PlaylistManager() {
		super("Radio250607_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent iPlaylistManager = new Intent(Radio250607_PlaylistManager.ACTION_LOAD,
				null, context, Radio250607_PlaylistManager.class);
		iPlaylistManager.putExtra(Radio250607_PlaylistManager.EXTRA_FILENAME, fileName);
		iPlaylistManager.putExtra(Radio250607_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return iPlaylistManager;
	}

	/**
	 * Runs on the main thread as each start request arrives, before it is queued, so this is the
	 * only point where a cancel can reach work still running on the worker thread. The CANCEL
	 * intent is still passed to super, so it is queued as well and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.writeStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means 24 hours (1000 * 60 * 60 * 24 = 86,400,000 ms);
			// createLoadIntent passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					1000L * 60L * 60L * 24L);

			if (fileName != null
					&& !"".equals(fileName)) {	//load from storage source
				Playlist lPlaylist = null;
				lPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked after loadPlaylist returns and takes precedence over a
				// loaded playlist, so a cancel that arrives mid-load yields CANCELLED_LOADING and
				// an error broadcast rather than PLAYLIST_LOADED.
				if (this.cancelRequested || loader != null && loader.isCancelled() 
						|| expander != null && expander.isCancelled()) {
					this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);

				} else if (lPlaylist != null){
					if (lPlaylist != null) {
						Intent iLoaded = new Intent();
						iLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast is sent, so a receiver that
						// calls getCurrentPlaylist sees the new playlist.
						currentPlaylist = lPlaylist;
						iLoaded.putExtra(EXTRA_FILENAME, fileName);
						iLoaded.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);							
						this.localBroadcastManager.sendBroadcast(iLoaded);
					}
				} else {	//not loaded
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent iNotLoaded = new Intent();
					iNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					iNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
					iNotLoaded.putExtra(EXTRA_FILENAME, fileName);
					this.localBroadcastManager.sendBroadcast(iNotLoaded);
				}
			} else {
				// A null or empty file name is rejected before any loader is created.
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
			}
			return;

		} else if (ACTION_EXPAND.equals(action)) {
			this.writeStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so the whole expansion works on one base even if
			// setCurrentPlaylist replaces the static field in the meantime.
			final Playlist basePlaylist = currentPlaylist;
			Playlist lPlaylist = null;
			String playlistId = null;
			if (basePlaylist != null) {
				playlistId = basePlaylist.id;
				// Missing ids default to 0, which is never a valid resource id, so getStringArray
				// below would throw Resources.NotFoundException; callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name is excluded here; a null name passes this test and is then
				// turned away by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelRequested) {
					this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basePlaylist.id);

				} else if (basePlaylist != null) {
					Resources localResources = this.getResources();
					if (localResources != null) {
						// Stored in the field before expanding so a cancel on the main thread can
						// reach it; it takes the base playlist's id, name, owner, and expand,
						// shuffle and repeat modes.
						this.expander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							String[] filesArray = localResources.getStringArray(filesResId);
							String[] titlesArray = localResources.getStringArray(titlesResId);
							String[] descriptionsArray = localResources.getStringArray(descriptionsResId);
							String[] trackTypesArray = localResources.getStringArray(trackTypesResId);
							expander.ownerClassName = basePlaylist.ownerClassName;
							expander.expandMode = basePlaylist.expandMode;
							expander.shuffleMode = basePlaylist.shuffleMode;
							expander.repeatMode = basePlaylist.repeatMode;
							lPlaylist = expander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
						}
					}
				} 
				// A cancelled expander leads to CANCELLED_EXPANDING; otherwise the outcome depends
				// only on whether a playlist was built.
				if (expander == null || !expander.isCancelled()) {
					if (lPlaylist != null) {
						this.writeStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base playlist, not the expanded one that
						// replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (lPlaylist != null) {
							Intent iExpanded = new Intent();
							iExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = lPlaylist;
							iExpanded.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
							this.localBroadcastManager.sendBroadcast(iExpanded);
						}
						// The save runs synchronously on this worker thread after the EXPANDED
						// broadcast, moving the status on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(lPlaylist, fileName);
						}
					} else {
						this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else {
				// There is no current playlist to expand, so playlistId is still null and the
				// error broadcast carries only the status.
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
			return;

		} else if (ACTION_SAVE.equals(action)) {
			this.writeStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; a null playlist or a null or
			// empty name ends in ERROR_SAVING.
			this.savePlaylist(currentPlaylist, fileName);
			return;

		} else if (ACTION_CANCEL.equals(action)) {
			//cancellation is handled in onStartCommand
		}	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, and onCreate runs before any intent is
		// handled, so it is always set by then.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut off a
		// write; a pending or running load or expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING 
				&& this.loader != null && (loader.isPending() || loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();			
		}
		super.onDestroy();
	}

	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences lSharedPreferences = this.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (lSharedPreferences != null) {
			final SharedPreferences.Editor lEditor = lSharedPreferences.edit();
			if (lEditor != null) {
				lEditor.putString(PREFERENCES_KEY_STATUS, status.name());
				// commit() writes synchronously, so once this returns, readStatus from any
				// component sees the new value.
				lEditor.commit();
			}
		}		
	}

	private void broadcastError(String sourceFileName, String playlistId) {
		Intent iError = new Intent();
		iError.setAction(BROADCAST_ERROR);
		iError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; file name and playlist id are added only when
		// non-null.
		iError.putExtra(EXTRA_STATUS, this.status.name());
		if (sourceFileName != null) {
			iError.putExtra(EXTRA_FILENAME, sourceFileName);
		}
		if (playlistId != null) {
			iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		this.localBroadcastManager.sendBroadcast(iError);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or unreadable; the
	 * status records which.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// A new loader is stored in the field before loading, so onStartCommand can cancel it
		// while load() runs.
		Playlist lPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load(), so time spent loading is not counted toward the
				// playlist's age.
				long millisNow = System.currentTimeMillis();
				loader.load(this, fileName);
				// If load() ends cancelled or failed without throwing, nothing here changes the
				// status, so it stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) { // neither cancelled nor failed
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
					// age exceeds the limit and the result is STALE; a timestamp in the future
					// gives a negative age and is also STALE; a maxAgeMillis of 0 or less skips
					// the check.
					long ageMillis = millisNow - loader.timestamp;
					if (maxAgeMillis > 0L 
							&& (ageMillis < 0
							|| ageMillis > maxAgeMillis)) {
						this.writeStatus(PlaylistStatus.STALE);
						lPlaylist = null;
					} else {
						// Only a fresh result is built into a Playlist and handed to AudioService.
						lPlaylist = loader.getPlaylist(this);
						this.writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(lPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND without a stack trace; any other I/O
				// error becomes ERROR_LOADING.
				this.writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return lPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null
				&& !"".equals(fileName)) {
			this.writeStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader kept in the shared field, so onDestroy's
			// SAVING exemption applies to this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					this.writeStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(fileName, null);
					return;
				}
				// Reached only when save() did not throw.
				this.writeStatus(PlaylistStatus.SAVED);
				Intent iSaved = new Intent();
				iSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				iSaved.addCategory(Intent.CATEGORY_DEFAULT);
				iSaved.putExtra(EXTRA_FILENAME, fileName);
				this.localBroadcastManager.sendBroadcast(iSaved);
			}
		} else {
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}		
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN until something has been written. The stored string comes from
		// writeStatus's name(), and valueOf throws IllegalArgumentException for any name that is
		// not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences lSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (lSharedPreferences != null 
				&& lSharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(lSharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other components set the base that later EXPAND and SAVE requests use.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
