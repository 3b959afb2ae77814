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
 * PlaylistManager performs operations on {@link Playlist} objects: it can 
 * load a {@link Playlist} from a file, save a {@link Playlist} into a file 
 * and expand a playlist. 
 * 
 * The loaded playlist is deserialized. The expanded playlist is built from 
 * the string array resources whose ids are passed in the {@link Intent 
 * Intent's} extras.
 * 
 * Actions, prefixed by {@link #getActionPrefix()}:
 * action.LOAD - loads the playlist from the file named by the FILENAME extra
 * action.EXPAND - expands the current playlist using the FILES_RES_ID, 
 * 		TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID extras; 
 * 		the optional SAVE_AFTER_EXPANDING boolean extra, false by default, 
 * 		saves the expanded playlist into the file named by FILENAME
 * action.SAVE - saves the current playlist into the file named by FILENAME
 * action.CANCEL - cancels loading or expanding the playlist
 * 
 * Extras are prefixed by "com.fennenix.colinde.craciun.PlaylistManager.extra.".
 * 
 * Broadcasts, sent through the {@link LocalBroadcastManager}:
 * broadcast.PLAYLIST_LOADED - with the FILENAME and PLAYLIST_ID extras
 * broadcast.PLAYLIST_NOT_LOADED - with the STATUS and FILENAME extras
 * broadcast.PLAYLIST_EXPANDED - with the PLAYLIST_ID extra
 * broadcast.PLAYLIST_SAVED - with the FILENAME extra
 * broadcast.ERROR - with the STATUS extra and the FILENAME or PLAYLIST_ID 
 * 		extra
 */
public class Radio250435_PlaylistManager extends IntentService {

	/**
	 * The prefix for all the action and broadcast names
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name starts with this string and receivers must match it
		// exactly. Extras use their own prefix, so do not build extra keys from this one.
		return "com.fennenix.colinde.craciun.Radio250435.PlaylistManager.";
	}

	/**
	 * The existing loader and expander, kept to be able to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. A CANCEL has to be seen by the running job.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when a cancel action is received.
	 */
	private volatile boolean cancelled; 

	/**
	 * The last playlist set up with {@link #setCurrentPlaylist(Playlist)}, 
	 * it is used instead of reloading from file in save operations
	 */
	private static Playlist currentPlaylist;

	/** Status constants */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor
	 */
	public Radio250435_PlaylistManager(){
		// IntentService uses this name for its single worker thread. LOAD, EXPAND and SAVE intents
		// are handled one at a time, in arrival order.
		super("Radio250435_PlaylistManager");
	}

	/**
	 * Creates a load intent for the given file name.
	 * @param context A {@link Context} object.
	 * @param filename The file to load.
	 * @return The intent for the {@link Radio250435_PlaylistManager}.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent i = new Intent("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.LOAD", null, context,
				Radio250435_PlaylistManager.class);
		i.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check
		i.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}


	/**
	 * Loads the playlist 
	 * @param fileName The playlist that needs to be loaded
	 * @param maxAge The maximum age, in milliseconds, of the playlist file; 
	 * 0 disables the check
	 * @return The newly loaded Playlist. Returns null if it is stale, if the 
	 * loading was cancelled or if there's an error when loading the playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// keep the loader to be able to cancel it
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				// The time is taken before opening the file, so the age is measured from the start
				// of the load. Example: timestamp 1000 and now 5000 give an age of 4000 ms.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// is cancelled?
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled
					return playlist;
				}
				// check date before deserializing it
				long playlistAge = now - loader.timestamp; 
				// A zero maxAge skips the age check. A negative age means the timestamp lies in
				// the future and is treated as stale. Example: with maxAge 86400000, an age of
				// 90000000 is STALE and returns null without deserializing.
				if (maxAge > 0L &&
					(playlistAge < 0 || playlistAge > maxAge)) {
					// stale
					setStatus(PlaylistStatus.STALE);
				} else { 
					// deserialize the .obj playlist
					playlist = loader.getPlaylist(this);
					// The status becomes FRESH before AudioService gets the playlist.
					setStatus(PlaylistStatus.FRESH);
					// now update the static playlist
					AudioService.onPlaylistLoaded(playlist); 
				}
			} catch (FileNotFoundException e) {
				// Every failure path leaves playlist null. onHandleIntent then sends
				// PLAYLIST_NOT_LOADED with whichever status was set here.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the playlist status, such as {@link PlaylistStatus#LOADING loading}, 
	 * from the PlaylistManager's preferences
	 * @param context A context, it must be not null
	 * @return The playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		// get preferences
		final String PREFS = "com.fennenix.colinde.craciun.Radio250435.PlaylistManager";

	    // This must be the same preference file and key that setStatus writes. valueOf throws
	    // IllegalArgumentException if the stored string is not an enum constant name.
	    SharedPreferences settings = context.getSharedPreferences (PREFS, 
	    		Context.MODE_PRIVATE);
	    
	    // initial value
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    if (settings != null) {  
		    if (settings.contains("STATUS")) {
	            status = PlaylistStatus.valueOf(
	            	settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		    }
	    }
		return status;
	}
	
	/**
	 * Sets the status and writes it into the preferences.
	 * @param status The status constant
 	 */
	private void setStatus(PlaylistStatus status) {
		// The field copy feeds this service's broadcasts. The preference copy lets other
		// components read the status through the static helpers.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.fennenix.colinde.craciun.Radio250435.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
	            // commit writes synchronously, so a readStatus call made right after sees the new
	            // value. This runs on the worker thread, so blocking is acceptable.
	            editor.putString("STATUS", status.name());
	            // Commit the edits!
	            editor.commit();
            }
        }
	}

	/**
	 * Broadcasts an error sending the current status in the STATUS extra and 
	 * the FILENAME or PLAYLIST_ID extras.
	 * @param fileName The name of the file causing the error (for loading 
	 * actions), or null
	 * @param id The id of the playlist that caused the error (for 
	 * expanding/saving actions), or null
	 */
	private void broadcastError(String fileName, String id) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current field value, so callers must call setStatus before
		// broadcastError.
		localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());
		// Null arguments leave the matching extra out, so receivers must handle a missing FILENAME
		// or PLAYLIST_ID.
		if (fileName != null){
			localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null){
			localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns the current loaded, expanded or saved {@link Playlist}
	 * @return The current playlist, maybe null
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so it is shared with every caller and outlives a destroyed service
		// instance within the same process.
		return currentPlaylist;
	}

	/**
	 * Sets the current {@link Playlist}
	 * @param playlist The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Whether the playlist manager is loading a playlist, meaning that 
	 * {@link Radio250435_PlaylistManager#status} is set to 
	 * {@link PlaylistStatus#LOADING LOADING} 
	 * or {@link PlaylistStatus#EXPANDING EXPANDING}
	 * @param context The context, to read {@link 
	 * Radio250435_PlaylistManager#status} from the preferences
	 * @return Whether a loading or expanding action is currently 
	 * executing
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		// EXPANDING counts as loading too, so this is true during both actions.
		return st == PlaylistStatus.LOADING
			|| st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist manager is expanding a playlist, meaning that 
	 * {@link Radio250435_PlaylistManager#status} is set to 
	 * {@link PlaylistStatus#EXPANDING EXPANDING}
	 * @param context The context, to read {@link 
	 * Radio250435_PlaylistManager#status} from the preferences
	 * @return Whether an expanding action is currently executing
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist manager is saving or expanding a playlist, meaning 
	 * that {@link Radio250435_PlaylistManager#status} is set to 
	 * {@link PlaylistStatus#SAVING SAVING} or 
	 * {@link PlaylistStatus#EXPANDING EXPANDING}
	 * @param context The context, to read {@link 
	 * Radio250435_PlaylistManager#status} from the preferences
	 * @return Whether a saving or expanding action is currently 
	 * executing
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING
			|| st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the given playlist to the specified file and broadcasts 
	 * a PLAYLIST_SAVED notification upon completion. Sets the 
	 * {@link PlaylistStatus status} and broadcasts an ERROR notification if 
	 * an error occurs.
	 * @param playlist The playlist to save
	 * @param fileName The name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// An empty file name is rejected the same way as a null one.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// invalid arguments, return error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// we're saving the playlist
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced so that a later CANCEL targets the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);

				// saved to file
				setStatus(PlaylistStatus.SAVED);

				// broadcast the playlist saved 
				Intent localIntent = new Intent();
				localIntent.setAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
				// Broadcasts the Intent to receivers in this application
				broadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				// show the error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the loader
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// cancel the expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.LOAD".equals(action)) {
				// we're loading the new playlist
				setStatus(PlaylistStatus.LOADING);
				String filenm = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filenm == null || "".equals(filenm)) {
					// the file name is empty, broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenm, null);
				} else {
					Playlist p = loadPlaylist(filenm, maxAge);
					// check 3 conditions to take some action or return
					if (cancelled || (loader != null && 
							loader.isCancelled()) || (expander != null && 
									expander.isCancelled())) {
						// set the PlaylistManager status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenm, null);
					} else {
						if (p != null) {
							// remember this is the new file
							if (p != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load.
								currentPlaylist = p;
								localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filenm);
								localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// either file not found, stale, or an error when 
							// loading it: the status is set in loadPlaylist(...)
							Intent localIntent = new Intent();
							localIntent.setAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING. If the loader reported failure without throwing, it
							// stays LOADING.
							localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filenm);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.EXPAND".equals(action)) {
				// we're expanding with custom parameters from the intent
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot of the static field keeps the whole expansion on one playlist even
				// if setCurrentPlaylist is called meanwhile.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String id = pl.id; 
					// use 0 as the default value for array resources
					int filesResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracksResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
					// An empty FILENAME disables saving. A null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(
														"com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPl = null;
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) { 
								// create the expander, kept to be able to cancel it
								expander = new Playlist.PlaylistExpander(pl.id, 
										pl.name);
								if (expander != null) {
									// build arrays from resources and expand
									String[] fileNames = 
										res.getStringArray(filesResId);
									String[] titles = 
										res.getStringArray(titlesResId);
									String[] descrs = 
										res.getStringArray(descrsResId);
									String[] types = 
										res.getStringArray(tracksResId);
									// The owner and the expand, shuffle and repeat modes are copied
									// from the current playlist so the expanded one keeps them.
									expander.ownerClassName = pl.ownerClassName;
									expander.expandMode = pl.expandMode;
									expander.shuffleMode = pl.shuffleMode;
									expander.repeatMode = pl.repeatMode;

									// expand and indicate completion
									expandedPl = expander.
										expand(fileNames, titles, descrs, types).build();
								}
							}
						}
					}

					// Cancellation is checked after build, so a cancel during expansion reports
					// CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else { 
						if (expandedPl != null) {
							// we've successfully expanded
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the playlist as it was before expanding, not
							// expandedPl.
							AudioService.onPlaylistExpanded(pl);
							// broadcast the playlist expanded, to set the current 
							// playlist in other activities
							if (expandedPl != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful expansion,
								// and before the broadcast, so receivers can read it.
								currentPlaylist = expandedPl;
								localIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
								broadcastManager.sendBroadcast(localIntent);
							}

							// save the playlist after expansion
							if (saveAfter) {
								// The save runs after PLAYLIST_EXPANDED is sent. Its own
								// PLAYLIST_SAVED or ERROR broadcast follows, and the status ends
								// as SAVED or ERROR_SAVING.
								savePlaylist(expandedPl, fileName);
							}
						} else {
							// the playlist was not expanded, broadcast the failure
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// there is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.SAVE".equals(action)) {
				// The current playlist is saved, and savePlaylist rejects a null playlist or an
				// empty name with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// save the currently set playlist instead of loading a 
				// previous version from the file system
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME")); 
		
			} else if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to be done here, cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread. Queued to onHandleIntent, it would run
			// only after the work it is meant to stop.
			if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.CANCEL".equals(action)){
				// set the flag
				cancelled = true;
				// cancel the loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// cancel the expander
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	} 
}
