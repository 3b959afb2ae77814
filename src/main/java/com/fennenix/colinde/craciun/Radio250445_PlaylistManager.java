/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the job by comparing the intent action with names built from getActionPrefix(). Each
 * job records its progress through setStatus, which keeps the value in a field and in shared
 * preferences, so the static isLoadingOrExpanding-style helpers can read it from any context. Each
 * job reports its outcome as a local broadcast. The playlist in use is held in a static field: a
 * load sets it, an expand reads it and replaces it with the expanded copy, and a save writes it to
 * a file. Cancel requests are handled in onStartCommand on the main thread, where they flag the
 * service and any loader or expander so the running job can notice and report CANCELLED_LOADING or
 * CANCELLED_EXPANDING.
 */
package com.fennenix.colinde.craciun;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio250445_PlaylistManager extends IntentService {
    
    /**
     * Static, so the playlist outlives each service instance and is shared with other classes
     * through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE act only on what has been
     * stored here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;//manages local broadcast message dispatching
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker uses it; savePlaylist replaces it with a loader wrapping the playlist being
     * written.
     */
    private volatile PlaylistLoader loader;//reads or writes the playlist file
    /**
     * Created per EXPAND request and left in place afterwards, so a later LOAD in the same
     * instance still checks whether this expander was cancelled.
     */
    private volatile PlaylistExpander expander;
    /**
     * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
     * name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never cleared, so after one cancel every later LOAD or EXPAND handled by this instance takes
     * its cancelled path.
     */
    private volatile boolean cancelled;//set once a cancel request has been received

    public Radio250445_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Radio250445_PlaylistManager");
    }

    /**
     * Ends with a dot so action and broadcast names can be appended; dropping that dot gives the
     * shared preferences file name that holds the status.
     */
    public static String getActionPrefix() {
        return "com.fennenix.colinde.craciun.Radio250445.PlaylistManager.";
    }

    /**
     * Creates an intent that will load an existing playlist via an asynchronous operation
     * @param context The context from where to start the service
     * @param fileName Name of file with existing playlist (can be <code>null</code>)
     * @return The intent, to be started using <code>startService()</code>
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Radio250445_PlaylistManager.class);
        intent.setAction(Radio250445_PlaylistManager.getActionPrefix() + "action.LOAD");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // stored file of any age.
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Retrieves the last stored playlist status from shared preferences.
     * @param context Is used to get shared preferences
     * @return The last stored playlist status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file as setStatus: the prefix minus its final dot,
        // com.fennenix.colinde.craciun.Radio250445.PlaylistManager.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String prefValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf maps the stored name back to a constant, so the value must be a name written
            // by setStatus.
            status = PlaylistStatus.valueOf(prefValue);
        }
        return status;
    }

    /**
     * Checks if the stored status indicates that the playlist is currently being expanded
     * @param context Is used to get shared preferences
     * @return <code>true</code> if the stored status indicates that the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so the answer reflects the last status stored even when no
        // service instance is running.
        return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the stored status corresponds to "loading" or "expanding"
     * @param context Is used to get shared preferences
     * @return <code>true</code> if the status corresponds to either "loading" or "expanding"
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // One preference read serves both comparisons.
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	/**
     * Checks if the stored status corresponds to "saving" or "expanding"
     * @param context Is used to get shared preferences
	 * @return <code>true</code> if the status corresponds to either "saving" or "expanding"
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    /**
     * Lets other classes seed the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist value) {currentPlaylist = value;}
    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is sent through this broadcaster, and onCreate runs before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                String fileName;
                long maxAge;
                // Stored before the file name is checked, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one
                // day.
                maxAge = intent.getLongExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name ends the request with ERROR_LOADING; broadcastError omits
                // the FILENAME extra when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist;
                    // check that neither this service, the loader
                    // nor the expander has been cancelled
                    playlist = loadPlaylist(fileName, maxAge);
                    // The expander checked here is whatever an earlier EXPAND in this same
                    // instance left behind.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Null without cancellation: the status is STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader failed
                        // without an exception; receivers read it from the STATUS extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as the current playlist before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                String playlistId = null;
                boolean savePlaylistAfterExpanding = false;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String playlistFileName;
                Resources resources;
                Playlist playlist;
                // This local shadows the static field and keeps the pre-expansion playlist for the
                // rest of the branch.
                Playlist currentPlaylist;

                // Without a current playlist the request ends with ERROR_EXPANDING and a null
                // playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFileName = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty name and the flag; a null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    savePlaylistAfterExpanding = !"".equals(playlistFileName)
                            && intent.getBooleanExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    /*
                     * Expand the streams in the loaded playlist
                     */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                    } else {
                        playlist = null;
                        if (currentPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // A new expander per request, replacing any earlier one so that
                                // cancel requests reach the current expansion.
                                expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files;
                                    String[] titles;
                                    String[] descriptions;
                                    String[] trackTypes;
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Gives the expander the source playlist's owner and its
                                    // expand, shuffle and repeat modes.
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    expander.expandMode = currentPlaylist.expandMode;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    // The four arrays are passed in matching order; expand returns
                                    // an object whose build() yields the new playlist.
                                    playlist = expander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during expansion is caught here even if a playlist was
                    // built, and that result is dropped.
                    if ((expander != null) && expander.isCancelled()) {    //expansion has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist from the local
                        // variable; the static field switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (savePlaylistAfterExpanding) {
                            // Runs on this same worker thread after PLAYLIST_EXPANDED is sent,
                            // moving the status to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // nothing
			}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect while an earlier job is still running on the worker.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when it reaches onHandleIntent nothing
        // is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, since the loader then holds the playlist
        // being written.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist stored in the specified file.
     * @param fileName Name of the file holding the playlist
     * @param maxAgeMillisecs How old the stored file may be; a value of 0 or less disables the check
     * @return The loaded playlist, or <code>null</code> if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field so that cancel requests and onDestroy can reach this load.
        loader = new PlaylistLoader();
        
        if (loader != null) {
            long now = System.currentTimeMillis();
            long lastModified;
            long age;

            // FileNotFoundException is a subclass of IOException, so the inner try records
            // NOT_FOUND for it, while other I/O errors reach the outer catch as ERROR_LOADING.
            try {
                try {
                    loader.load(Radio250445_PlaylistManager.this, fileName);
                    // A cancelled or failed load returns null and leaves the status unchanged.
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        lastModified = loader.timestamp;
                        // Example with a limit of 86400000: a file stamped 25 hours ago has age
                        // 90000000, over the limit, so the status is STALE and null is returned; a
                        // future timestamp gives a negative age and is also stale.
                        age = now - lastModified;
                        //check expiration of the stored file
                        if ((maxAgeMillisecs > 0)
                                && ((age < 0) || (age > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(Radio250445_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Sets the field used in broadcasts and the preference read by the static helpers; commit
     * writes synchronously, so the value is stored before the caller goes on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Used by SAVE requests and after an EXPAND; reports PLAYLIST_SAVED, or an ERROR broadcast
     * carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio250445_PlaylistManager.this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", playlistFileName);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }
    /**
     * The STATUS extra holds the current status, so receivers can tell causes apart; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
