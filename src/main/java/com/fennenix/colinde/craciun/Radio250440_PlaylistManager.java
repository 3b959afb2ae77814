/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. Each step records its state
 * through setStatus, which keeps it in a field and in private shared preferences, so the static
 * readStatus, isLoading, isSaving and isExpanding can query it from any context. Results go out as
 * local broadcasts. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250440_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it on success, SAVE
     * and EXPAND read it, and other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or set on
     * the main thread in onStartCommand and onDestroy, so cancellation is seen across threads.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, and every broadcast goes through it, so it cannot be used before onCreate
     * has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio250440_PlaylistManager()
    {
	super("Radio250440_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * without any limit on the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.LOAD", null, context, Radio250440_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, while LOAD intents without
        // this extra default to one day.
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the file is fresh enough; otherwise it returns null and sets
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
	loader = new Playlist.PlaylistLoader();
	if (loader == null) return null;
	
	try
	{
	    // start loading
	    long checkTimestamp = System.currentTimeMillis();
	    loader.load(this, filename);
	    // A loader that has failed or was cancelled at this point yields no playlist, and the
	    // status stays as the caller left it.
	    if (loader.isCancelled() || loader.hasFailed())
	    {
		return null;
	    }
	    
	    // playlist loaded
	    // check for freshness
	    long fileAgeMillisecs = checkTimestamp - loader.timestamp;
	    // Example: a max age of 86400000 and a file written two hours before the check gives an
	    // age of 7200000, so FRESH; a file timestamp later than the check gives a negative age and
	    // counts as STALE unless the max age is 0 or less.
	    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
	    {
		// create the Playlist object
		Playlist playlist = loader.getPlaylist(this);
		setStatus(FRESH);
		// AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
		// broadcasts it.
		AudioService.onPlaylistLoaded(playlist);
		return playlist;
	    }
	    else
	    {
		setStatus(STALE);
		return null;
	    }
	}
	catch (FileNotFoundException e)
	{
	    setStatus(NOT_FOUND);
	    return null;
	}
	catch (IOException e)
	{
	    e.printStackTrace();
	    setStatus(ERROR_LOADING);
	    return null;
	}
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any component without a service
     * instance, and gives UNKNOWN if nothing was stored yet. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
	PlaylistStatus status= PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fennenix.colinde.craciun.Radio250440.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);               
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
	// Prefix of the action and broadcast strings used here; the extra keys use a different prefix
	// without Radio250440.
	return "com.fennenix.colinde.craciun.Radio250440.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            
            try
            {
                loader.save(this, filename);
                // The status is set before the broadcast, so receivers that call readStatus see
                // SAVED.
                setStatus(SAVED);
                Intent intent = new Intent();
                intent.setAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace(); 
            }
        }
                    
        // Reached both on invalid input and on an IOException from save; the error broadcast may
        // carry no filename.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Stores the new status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
	status = newStatus;
	// commit writes synchronously, so the new status is persisted before any broadcast that
	// follows.
	SharedPreferences prefs = getSharedPreferences("com.fennenix.colinde.craciun.Radio250440.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null)
	{
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null)
	    {
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	    }
	}
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so callers set the error status before calling
        // this.
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        {
            intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
	return readStatus(context) == EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
	PlaylistStatus status = readStatus(context);
	// EXPANDING counts as loading too.
	return status == LOADING || status == EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
	PlaylistStatus status = readStatus(context);
	return status == SAVING || status == EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
	// While the status is SAVING, the loader is not marked cancelled; otherwise a running or
	// pending load is flagged CANCELLED.
	if (status != SAVING)
	{
	    if (loader != null && (loader.isRunning() || loader.isPending()))
	    {
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	}
	
	if (expander != null && (expander.isRunning() || expander.isPending()))
	{
	    expander.cancel();
	}
	
	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
	if (intent != null)
	{
	    final String action = intent.getAction();
	    if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.LOAD".equals(action))
	    {
		// LOADING is stored before the filename is validated, so readers see work in progress from
		// the start of the request.
		setStatus(LOADING);
		final String filename = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
		// default maximum age: 1 day
		long maxAgeMillisecs = intent.getLongExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without any loading.
                if (filename == null || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation, whether from the flag, the loader or the expander, is checked
                // after loading and takes precedence over any result.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
		if (playlist != null)
		{
		    if (playlist != null)
		    {
			Intent responseIntent = new Intent();
			responseIntent.setAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist becomes current only here, after the cancel check.
                        currentPlaylist = playlist;
                        responseIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filename);
                        responseIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(responseIntent);
		    }

		    return;
		}
		else
		{
		    Intent responseIntent = new Intent();
		    responseIntent.setAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
		    // when the loader failed without an exception.
		    responseIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS", status.name());
		    responseIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", filename);
		    localBroadcastManager.sendBroadcast(responseIntent);
		    
		    return;
		}
	    }
	    else if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.EXPAND".equals(action))
	    {
		setStatus(EXPANDING);
                // A local snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not swap the source during expansion.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null)
                {
                    String srcPlaylistId = srcPlaylist.id;

		    // Missing resource extras default to 0.
		    int files_res_id = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", 0);
		    int titles_res_id = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", 0);
		    int descriptions_res_id = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    int track_types_res_id = intent.getIntExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    String filename = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME");
		    // An empty filename turns saving off; a null filename keeps the flag, and savePlaylist
		    // then reports ERROR_SAVING.
		    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		    Playlist playlist = null;
                    // A CANCEL that arrived before expansion started skips building the expander.
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    }
                    else if (srcPlaylist != null)
		    {
		        // try to load the playlist resources
		        Resources res = getResources();
		        if (res != null)
		        {
			    // The expander takes the current playlist's owner and modes and adds the entries
			    // from the resource arrays. A resource id of 0 makes getStringArray throw.
			    this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
			    if (this.expander != null)
			    {
			        String[] files = res.getStringArray(files_res_id);
			        String[] titles = res.getStringArray(titles_res_id);
			        String[] descriptions = res.getStringArray(descriptions_res_id);
			        String[] track_types = res.getStringArray(track_types_res_id);
			        this.expander.ownerClassName = srcPlaylist.ownerClassName;
			        this.expander.expandMode = srcPlaylist.expandMode;
			        this.expander.shuffleMode = srcPlaylist.shuffleMode;
			        this.expander.repeatMode = srcPlaylist.repeatMode;
			        playlist = this.expander.expand(files, titles, descriptions, track_types).build();
			    }
		        }
		    }

                    // Cancellation seen on the expander after expand takes precedence over any
                    // playlist it built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
		    if (playlist != null)
		    {
                        setStatus(EXPANDED);
		        AudioService.onPlaylistExpanded(srcPlaylist);
		        if (playlist != null)
		        {
			    Intent responseIntent = new Intent();
			    responseIntent.setAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    responseIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
                            // currentPlaylist is replaced by the expanded playlist before the
                            // broadcast is sent.
                            currentPlaylist = playlist;
			    localBroadcastManager.sendBroadcast(responseIntent);
		        }
		    
		        if (saveAfterExpanding)
		        {
			    // Saving runs on the same worker thread after the expanded broadcast, moving the
			    // status to SAVING and then to SAVED or ERROR_SAVING.
			    savePlaylist(playlist, filename);
		        }
		    }
                    else
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
	    }
	    else if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.SAVE".equals(action))
	    {
		// savePlaylist sets SAVING again when its input is valid; with no current playlist, the
		// status goes straight to ERROR_SAVING.
		setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME"));
	    }
	    else if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.CANCEL".equals(action))
	    {
		// handled in onStartCommand
	    }
	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent takes queued intents one at a time on the worker thread, so CANCEL is
            // acted on here to reach a load or expansion already in progress.
            if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                this.stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
