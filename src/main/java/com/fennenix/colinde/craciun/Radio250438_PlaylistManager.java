/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker, one at a
 * time, and reports each outcome by local broadcast. Every step writes its status to shared
 * preferences, so the static helpers can tell other components what the service is doing without
 * binding to it. A load sets the static current playlist, an expand builds a larger playlist from
 * string-array resources and may save it, and a save writes the current playlist to a file. Cancel
 * requests are caught in onStartCommand on the main thread, where they flag the loader and
 * expander that the worker checks.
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

public class Radio250438_PlaylistManager extends IntentService {
	
	private static final String TAG = "Radio250438_PlaylistManager";
	
	/**
	 * Action names share the prefix from getActionPrefix, so an intent only matches when built the
	 * same way, as createLoadIntent does.
	 */
	private static final String ACTION_LOAD = getActionPrefix().concat("action.LOAD");
	private static final String ACTION_EXPAND = getActionPrefix().concat("action.EXPAND");
	private static final String ACTION_SAVE = getActionPrefix().concat("action.SAVE");
	private static final String ACTION_CANCEL = getActionPrefix().concat("action.CANCEL");
	
	private static final String BROADCAST_PREFIX = 
			getActionPrefix().concat("broadcast.");
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX.concat("ERROR");
	
	private static final String EXTRA_FILENAME = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; setStatus keeps it in step with the stored preference value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist from one request stays available to later expand and save requests
	 * and to getCurrentPlaylist callers, outliving this service instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand or
	 * onDestroy, hence volatile; each load, save or expand replaces the previous object.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is; intents
	 * without this extra fall back to one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent intent = new Intent(Radio250438_PlaylistManager.ACTION_LOAD, null, context, 
				Radio250438_PlaylistManager.class);
		intent.putExtra(Radio250438_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio250438_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the data is fresh enough, otherwise null. FRESH, STALE, NOT_FOUND or ERROR_LOADING is stored
	 * as status; a cancelled or failed load stores nothing, leaving whatever status the caller
	 * set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus loadingStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a timestamp 2 days back, loadedAge
					// is 172800000, above the limit, so STALE is stored and null returned; a
					// timestamp ahead of the clock gives a negative age and is also STALE.
					long loadedAge = currentMillis - loader.timestamp;
					// a non-positive maximum age accepts the saved playlist whatever its age
					if (maxAgeMillis <= 0) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else if (loadedAge >= 0 && loadedAge <= maxAgeMillis) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to give NOT_FOUND rather than ERROR_LOADING.
				loadingStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (loadingStatus != null) {
				setStatus(loadingStatus);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status setStatus last stored, from the same private preferences file, and answers
	 * UNKNOWN when nothing is stored yet; a stored name matching no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(
				"com.fennenix.colinde.craciun.Radio250438.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String value = sharedPreferences.getString("STATUS", 
					result.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.fennenix.colinde.craciun.Radio250438.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio250438_PlaylistManager() {
		super(TAG);
	}

	/**
	 * savingError starts true, so a null playlist, a null or empty file name, or an IOException
	 * from save all end in ERROR_SAVING plus an error broadcast; only a completed save clears it
	 * and sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		boolean savingError = true;
		if (playlist != null && outputFileName != null && !"".equals(outputFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, outputFileName);
					savingError = false;
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(Radio250438_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio250438_PlaylistManager.EXTRA_FILENAME, 
							outputFileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (savingError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * readStatus call elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.fennenix.colinde.craciun.Radio250438.PlaylistManager", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the specific error or cancel
	 * status first; file name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio250438_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio250438_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Radio250438_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Radio250438_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return Radio250438_PlaylistManager.readStatus(cw) 
				== PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = Radio250438_PlaylistManager.readStatus(cw);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = Radio250438_PlaylistManager.readStatus(cw);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, so a save
		// in progress is not flagged; an active expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String playlistId;
		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						Radio250438_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0,
				// meaning no age limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Checked after loading because a CANCEL can arrive on the main thread while
					// loadPlaylist runs; the flag, the loader or a cancelled expander each counts.
					if (cancelled || 
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									Radio250438_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(
									Radio250438_PlaylistManager.EXTRA_FILENAME, 
									fileName);
							broadcastIntent.putExtra(
									Radio250438_PlaylistManager.EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Reached when loadPlaylist returned null without cancellation; the status extra
				// lets a receiver tell STALE from NOT_FOUND, ERROR_LOADING or a LOADING left
				// unchanged.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio250438_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio250438_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Radio250438_PlaylistManager.EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				
			} else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion works on the playlist left by an earlier load; without one the request
				// ends with ERROR_EXPANDING and an error broadcast carrying no id.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					
					Playlist expandedPlaylist = null;
					// A missing resource id extra yields 0, which getStringArray below rejects
					// with Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(
							Radio250438_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Radio250438_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Radio250438_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: SAVE_AFTER_EXPANDING true with no file name gives null, which is
					// not "", so saving is attempted and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylistNeeded = 
						!"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								// The owner and the expand, shuffle and repeat modes are copied so
								// the built playlist keeps the current playlist's settings.
								expander.ownerClassName = currentPlaylist.ownerClassName;
								expander.expandMode = currentPlaylist.expandMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A CANCEL arriving during expand is seen here through the expander and
					// overrides any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Radio250438_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist with the expanded one before broadcasting,
						// so a later SAVE writes the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(
								Radio250438_PlaylistManager.EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving follows the EXPANDED broadcast, so the stored status moves on to
					// SAVED or ERROR_SAVING.
					if (savePlaylistNeeded) {
						savePlaylist(expandedPlaylist, expandedFileName);
					}
					
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			} else if(ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				String outputFileName = intent.getStringExtra(
						Radio250438_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), outputFileName);
				return;
			
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * running load or expansion at once instead of waiting behind it; the CANCEL intent is still
	 * passed on and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
