/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist and reporting each outcome through local
 * broadcasts. Every status change goes through setStatus, which stores it in a volatile field and
 * commits it to private shared preferences, so the static readStatus helpers can check progress
 * from any ContextWrapper. A cancel intent is handled on the main thread in onStartCommand: it
 * sets a flag and cancels the live loader or expander, and the worker checks these once its step
 * returns. Expanding builds a new playlist from four resource string arrays and can then save it.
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
 * An {@link IntentService} subclass for managing playlists
 */
public class Radio250436_PlaylistManager extends IntentService {

    // Default maximum age of a playlist to be loaded
    private static final long MAX_PLAYLIST_AGE_UNKNOWN = 1*24*60*60*1000;	// 1 day

    /**
     * We're going to use this tag for intent actions and the broadcasts we send
     */
    private static final String LOCAL_ACTION_PREFIX = "com.fennenix.colinde.craciun.Radio250436.PlaylistManager.";

    /**
     * Name of the preferences the status is kept in
     */
    private static final String PREFS_NAME = "com.fennenix.colinde.craciun.Radio250436.PlaylistManager";

    /**
     * We're going to use this tag for intent extras
     */
    private static final String EXTRA_PREFIX = "com.fennenix.colinde.craciun.PlaylistManager.";

    /**
     * Every action and broadcast constant here starts with this prefix, so callers can use it to
     * recognise this service's broadcasts.
     */
    public static String getActionPrefix() {
        return LOCAL_ACTION_PREFIX;
    }

    /**
     * Intent actions we support
     */
    private static final String ACTION_LOAD = LOCAL_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = LOCAL_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = LOCAL_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = LOCAL_ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent actions we broadcast when we're done with a playlist operation
     */
    private static final String RESULT_ACTION_PLAYLIST_LOADED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the status that loadPlaylist left, such as STALE or NOT_FOUND, while
     * errors from any operation go out as ERROR through broadcastError.
     */
    private static final String RESULT_ACTION_PLAYLIST_NOT_LOADED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String RESULT_ACTION_PLAYLIST_EXPANDED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String RESULT_ACTION_PLAYLIST_SAVED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String RESULT_ACTION_PLAYLIST_ERROR = LOCAL_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra we expect when using the ACTION_LOAD and ACTION_SAVE intents
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra we may expect when using the ACTION_LOAD intent
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extras we expect when using the ACTION_EXPAND intent
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra we send with some of our result broadcasts
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra we send with some of our result broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // The one and only current playlist
    private static Playlist currentPlaylist;

    // The one and only status for loading / expanding / saving the current playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio250436_PlaylistManager() {
        super("Radio250436_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250436_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so these intents load the
        // file whatever its timestamp. Without the extra, the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the value that setStatus last committed, so any component can check progress without a
     * reference to the service. A missing key or null preferences gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus defvalue = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null) {
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// constant name.
    		return sp.contains("STATUS") ? PlaylistStatus.valueOf(sp.getString("STATUS", defvalue.name())) : defvalue;
    	} else {
    		return defvalue;
    	}
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only LOADING and EXPANDING count here. Cancelled, error and finished states all return
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The static field is shared by all callers. onHandleIntent also replaces it after each
     * successful load or expand.
     */
    static void setCurrentPlaylist(Playlist val) {
        currentPlaylist = val;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // The broadcast manager to send broadcasts with
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader for loading and for saving, so it refers to whichever ran last. It is
     * volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Replaced on every expand request and never cleared, so after a cancelled expand it still
     * reports isCancelled to later requests.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel intent and never reset here, so any request this instance handles afterwards
     * takes the cancelled path.
     */
    private volatile boolean cancelled;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once so every handler and broadcastError can send without passing a context
        // around.
        broadcastManager = LocalBroadcastManager.getInstance(Radio250436_PlaylistManager.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here, on the main thread, before the intent is queued, so it can
            // reach a request already running on the worker. The intent is still passed to super,
            // and later onHandleIntent matches no branch for it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Asks the service to stop, which leads to onDestroy cancelling anything still
            	// pending or running.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so the write can finish. Only a loader that is
    	// still loading is cancelled on destroy.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Load flow: set LOADING, read the file, discard the result if cancelled, then broadcast
        // LOADED or NOT_LOADED.
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

        	// Load the playlist from the local file
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day, 86,400,000 ms. createLoadIntent always puts
            // 0, which means no limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_UNKNOWN);
            final Playlist newPlaylist;
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                // Broadcast the error
                broadcastError(filename, null);
            	return;
            } else {
            	// Load the playlist
            	newPlaylist = loadPlaylist(filename, maxAgeMillis);
            }

            // A playlist returned by loadPlaylist is still dropped here if a cancel arrived during
            // the load. An expander left cancelled by an earlier expand request also sends this
            // load down the cancelled path.
            if (this.cancelled ||
            		(loader != null && loader.isCancelled()) ||
            		(expander != null && expander.isCancelled())) {
            	// Cancelled
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                // Broadcast the error
                broadcastError(filename, null);
            	return;
            }

            if (newPlaylist != null) {
            	if (newPlaylist != null) {
            		// Broadcast the fact that the playlist has been loaded
            		final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(RESULT_ACTION_PLAYLIST_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The static playlist is replaced before the broadcast goes out, so receivers
            		// can read it through getCurrentPlaylist.
            		currentPlaylist = newPlaylist;
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else {
            	final Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(RESULT_ACTION_PLAYLIST_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// status holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING, or still
            	// LOADING if the loader was cancelled or failed without throwing.
            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	// Takes a local copy of the static playlist so the expansion works on one fixed
        	// parent, even if the field is replaced later.
        	final Playlist playlist = currentPlaylist;
        	
        	setStatus(PlaylistStatus.EXPANDING);

        	if (playlist == null) {
        		// Nothing to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}

        	String expandedPlaylistId;
        	
        	// Get the ids of resources containing the configuration arrays
            final int resIDFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int resIDTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int resIDDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resIDTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is true and the filename is not the empty string.
            // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist newPlaylist;

            // This branch does not return. With newPlaylist null, control goes on to the checks
            // below, which send a further error broadcast unless the expander field reports
            // cancelled.
            if (this.cancelled) {
            	// Cancelled
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	expandedPlaylistId = playlist != null ? playlist.id : null;
                // Broadcast the error
                broadcastError(null, expandedPlaylistId);
                newPlaylist = null;
            } else if (playlist != null) {
            	// Load the resources containing the configuration arrays
            	final Resources resources = getResources();
            	if (resources != null) {
            		// Stored in the field before expanding so onStartCommand and onDestroy can
            		// cancel it while expand runs.
            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            		if (expander != null) {
    	            	// Construct playlist items
    	                final String[] trackFiles = resources.getStringArray(resIDFiles);
    	                final String[] trackTitles = resources.getStringArray(resIDTitles);
    	                final String[] trackDescriptions = resources.getStringArray(resIDDescriptions);
    	                final String[] trackTypes = resources.getStringArray(resIDTrackTypes);

                		// Pass on any useful properties from the parent playlist
                		expander.ownerClassName = playlist.ownerClassName;
                		expander.expandMode = playlist.expandMode;
                		expander.shuffleMode = playlist.shuffleMode;
                		expander.repeatMode = playlist.repeatMode;
                		
        				newPlaylist = expander
	                		.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
	                		.build();
            		} else {
            			newPlaylist = null;
            		}
            	} else {
            		newPlaylist = null;
            	}
            } else {
            	newPlaylist = null;
            }

            // Checked after expand returns, so a cancel that arrives during expansion discards the
            // result.
            if (expander != null && expander.isCancelled()) {
            	// Cancelled
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	expandedPlaylistId = playlist != null ? playlist.id : null;
                // Broadcast the error
                broadcastError(null, expandedPlaylistId);
            	return;
            }

            if (newPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);

        		// Tell the audio service the playlist has been expanded
            	AudioService.onPlaylistExpanded(playlist);

            	if (newPlaylist != null) {
            		// Broadcast the fact that the playlist has been expanded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(RESULT_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the parent as the current playlist before
                    // receivers are told.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}

            	if (saveAfterExpanding) {
            		// The save runs inside the same request, so the stored status moves on from
            		// EXPANDED to SAVED or ERROR_SAVING.
            		savePlaylist(newPlaylist, filename);
            	}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	expandedPlaylistId = playlist != null ? playlist.id : null;
                // Broadcast the error
                broadcastError(null, expandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again itself. A null current playlist or a null or empty
        	// filename ends in ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Returns the loaded playlist or null. When it returns null, the status shows why: STALE,
     * NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist newPlaylist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader == null) {
	    	return newPlaylist;
	    }
	    try {
	    	// The time is taken before load starts, so the age is measured from the start of the
	    	// request, not its end.
	    	final long now = System.currentTimeMillis();
	    	loader.load(this, filename);
	    	if (loader.isCancelled() || loader.hasFailed()) {
	        	// Cancelled
	    		return newPlaylist;
	    	} else {
	    		final long playlistAge = now - loader.timestamp;
	    		// For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms before
	    		// now, the age is over the limit and the result is STALE. A timestamp in the
	    		// future gives a negative age, which is also stale, and a limit of 0 accepts any
	    		// age.
	    		if (maxAgeMillis > 0L &&
	    				(playlistAge < 0L || playlistAge > maxAgeMillis)) {
		        	// Do not load the playlist because it is stale
	    			setStatus(PlaylistStatus.STALE);
	    			return newPlaylist;
		        } else {
		        	// Load the playlist
		        	newPlaylist = loader.getPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
		        	// Tell the audio service we've loaded the playlist
		        	AudioService.onPlaylistLoaded(newPlaylist);
		        	return newPlaylist;
		        }
	    	}
	    } catch (FileNotFoundException fnfe) {
	    	// A missing file gets its own status so receivers can tell it apart from a read error.
	    	// This catch must stay above the IOException one because FileNotFoundException is a
	    	// subclass of it.
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }

	    return newPlaylist;
    }

    /**
     * Wraps the playlist in a new loader and writes it to the file. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader field means onDestroy, which sees status SAVING, leaves this
        	// write running.
        	loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
            	try {
            		loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	// Notify everyone that the playlist has been saved
            		final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(RESULT_ACTION_PLAYLIST_SAVED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
            		// Returning here skips the shared failure handling below.
            		return;
            	} catch (IOException ioe) {
            		ioe.printStackTrace();
            	}
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
    	// Broadcast the error
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcastError, which reads it, reports the new value. commit then
     * writes the preferences synchronously on this thread before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor e = sp.edit();
    		if (e != null) {
    			e.putString("STATUS", status.name());
    			e.commit();
    		}
    	}
    }

    /**
     * Sends the current status as EXTRA_STATUS, so callers set the status before calling. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(RESULT_ACTION_PLAYLIST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

}
