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
 * An {@link IntentService} subclass for managing the playlist data (loading, expanding and saving).
 * <p>
 * Actions supported (defined as static constants with names of the form ACTION_*):
 * <p>
 *   * "com.fennenix.colinde.craciun.Radio250437.PlaylistManager.action.LOAD" loads the playlist from a local file.
 * The name of the file is provided as the extra with key "com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME".
 * The maximum age, in milliseconds, of the data loaded is provided as the extra with key
 * "com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS". A value of 0 means that all data regardless
 * of the age is considered valid. This action will broadcast, if it succeeds, an Intent with the action
 * "com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_LOADED" and, if it fails, an Intent
 * with the action "com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED". The
 * failure Intent includes the status of the operation performed, which is one of the enum values described by
 * {@link PlaylistStatus}.
 * <p/>
 */
public class Radio250437_PlaylistManager extends IntentService
{
    /**
     * Also the SharedPreferences file name for the status, so the static readers and setStatus
     * must keep using this same value.
     */
    static private final String ACTION_PREFIX = "com.fennenix.colinde.craciun.Radio250437.PlaylistManager";
	static private final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + ".broadcast";
    static private final String ACTION_PREFIX_ACTION = ACTION_PREFIX + ".action";

    /**
     * Extra keys use a prefix without the "Radio250437" segment, unlike the action names; senders
     * must build keys from this prefix, not from ACTION_PREFIX.
     */
    static private final String EXTRA_PREFIX = "com.fennenix.colinde.craciun.PlaylistManager.extra";

    // Standard labels for constant values in SharedPreferences
    private static final String STATUS_LABEL = "STATUS";

    // Standard labels for constants used in building/sending/receiving Intent objects
    private static final String INTENT_FILENAME = "FILENAME";
    private static final String INTENT_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String INTENT_STATUS = "STATUS";
    private static final String INTENT_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String INTENT_FILES_RES_ID = "FILES_RES_ID";
    private static final String INTENT_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String INTENT_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String INTENT_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";

    // Standard labels for constant values used to create the action names for Intent objects
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_LOADING = "ERROR";
    private static final String ACTION_EXPAND = "EXPAND";
    private static final String INTENT_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = "LOAD";
    private static final String ACTION_SAVE = "SAVE";
    private static final String ACTION_CANCEL = "CANCEL";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * Reads the status last stored by setStatus, so it can be queried from outside the service.
     * Missing preferences or a missing key give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper base)
    {
        SharedPreferences sp = base.getSharedPreferences(ACTION_PREFIX, Context
                        .MODE_PRIVATE);
        String savedStatus;
        if (sp != null && sp.contains(STATUS_LABEL))
            savedStatus = sp.getString(STATUS_LABEL, PlaylistStatus.UNKNOWN.name());
        else
            savedStatus = PlaylistStatus.UNKNOWN.name();
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name,
        // so renaming an enum value breaks statuses already saved.
        PlaylistStatus status = PlaylistStatus.valueOf(savedStatus);
        return status;
    }

    /**
     * Static, so it outlives each service instance and is shared by every caller in the process.
     */
    static private Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio250437_PlaylistManager()
    {
        super("Radio250437_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Helper method to create the Intent involved in LOAD operations. The filename of the playlist
	 * file to load is the only "required" parameter. 
	 * 
	 * @param ctx				A reference to a valid Context object
	 * @param filename			The name of the playlist file to load
	 * @return					A reference to the Intent object
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
        // The action string must match the one compared in onHandleIntent, which is
        // ACTION_PREFIX_ACTION + ".LOAD".
        Intent intent = new Intent(ACTION_PREFIX_ACTION + "." + ACTION_LOAD, null, ctx, Radio250437_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "." + INTENT_FILENAME, filename);
		// 0 disables the age check in loadPlaylist; without this extra onHandleIntent would fall
		// back to one day.
		intent.putExtra(EXTRA_PREFIX + "." + INTENT_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loading is cancelled only while saving has not started, so a stop during SAVING lets the
	 * file write finish.
	 */
	@Override
	public void onDestroy()
	{
		// Only cancel if stopped before saving has started
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

    /**
     * Loads and builds the playlist from the file specified
     *
     * @param file The name of the file from which to read the playlist tracks
     *            list
     * @param maxAge The maximum age (in milliseconds) to consider the local data as valid.
     *            Any data older than this is ignored. If the value provided is 0,
     *            data of any age is considered valid.
     * @return A reference to the loaded Playlist or null on failure
     */
    private Playlist loadPlaylist(String file, long maxAge)
    {
    	Playlist playlist = null;
    	// Assigned to the field, not a local, so onDestroy and onStartCommand can set its state to
    	// CANCELLED while loading runs.
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null)
		{
			try
			{
				// Taken before loading so the age is measured from the request, not from when
				// reading ends.
				long now = System.currentTimeMillis();
				loader.load(this, file );
				if (loader.isCancelled())
				{
	                // Loading has been cancelled. Nothing more to do here
					return playlist;
				}
	            else if (loader.hasFailed())
                {
                    return playlist;
                }
				// Example: timestamp 1,000 ms before now with maxAge 86,400,000 is fresh; a
				// negative diff means the file time is in the future and is treated as stale.
				long diff = now - loader.timestamp;
				if (maxAge > 0 && (diff < 0 || diff > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The status becomes FRESH only after build returns; an IOException from build
				// leaves ERROR_LOADING instead.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Initialize AudioService with newly loaded playlist
                AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e)
			{
				// Checked before IOException because FileNotFoundException is its subclass; the
				// order keeps NOT_FOUND distinct.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

    	// Null on every failure path; the status set above tells the caller which failure it was.
    	return playlist;
    }

    /**
     * A static helper method to check if a playlist is being expanded (multiple entry tracks split) in an asynchronous
     * background operation.
     * @param base      A reference to a valid Context object
     * @return          True if an EXPANDING operation is in progress, False otherwise
     */
    static boolean isExpanding(ContextWrapper base)
    {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A static helper method to check if a playlist is loading (or expanding) in an asynchronous
     * background operation.
     * @param base      A reference to a valid Context object
     * @return          True if a LOADING or EXPANDING operation is in progress, False otherwise
     */
    static boolean isLoading(ContextWrapper base)
    {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A static helper method to check if a playlist is being saved to disk in an asynchronous
     * background operation.
     * @param base      A reference to a valid Context object
     * @return          True if a SAVING or EXPANDING operation is in progress, False otherwise
     */
    static boolean isSaving(ContextWrapper base)
    {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets a "pointer" to the Playlist object currently in use anywhere in the app. This method
     * just sets the static property without calling any other members of this class.
     * @param playlist  The playlist currently in use
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the "pointer" to the Playlist object currently in use anywhere in the app.
     * @return  The playlist currently in use, or null if none is set
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Saves the playlist into a file on local storage.
     *
     * @param playlist          The playlist to be serialised
     * @param filename    The local file to save the {@link Playlist} into
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
            // Replaces any load PlaylistLoader in the field, so a later cancel in onStartCommand
            // targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
			try
			{
                loader.save(this, filename);

                // Playlist successfully saved, update status and broadcast the event
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX_BROADCAST + "." + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "." + INTENT_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// If it has reached this point then a PROBLEM occurred, mark the status as an ERROR
		// and broadcast the error event
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
        return;
	}

    /**
     * Sets the status of the current ongoing operation in-progress, where applicable. This provides
     * a generic mechanism that can be used by clients (such as activities) to find out at any point
     * what the status of the data is, or of (if present) an in-progress operation. The status is
     * UNKNOWN until a loading or saving operation provides a more accurate value.
     *
     * @param status    The new status
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Also save as a constant in SharedPreferences
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(STATUS_LABEL, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Broadcasts an error as the result of a failed operation (loading, saving, expanding etc.)
     *
	 * @param filename      the name of the file the data was loaded from or saved to
	 * @param playlistId    the ID of the playlist modified
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PREFIX_BROADCAST + "." + BROADCAST_ERROR_LOADING);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Sends the status current when the error is broadcast, so setStatus must be called before
	    // this method.
	    intent.putExtra(EXTRA_PREFIX + "." + INTENT_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_PREFIX + "." + INTENT_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PREFIX + "." + INTENT_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(intent);
	}
    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((ACTION_PREFIX_ACTION  + "." + ACTION_LOAD).equals(action))
            {
                // Stored before the filename is checked, so isLoading reports true from the start
                // of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "." + INTENT_FILENAME);
			    // Used only when the extra is absent: 24 * 3600 * 1000 = 86,400,000 ms, one day.
			    // createLoadIntent always sends 0.
			    long maxAge = intent.getLongExtra(EXTRA_PREFIX + "." + INTENT_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
			    if (filename == null || "".equals(filename))
			    {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
				    return;
			    }
			    final Playlist playlist = loadPlaylist(filename, maxAge);
			    // Cancellation wins over a loaded playlist: the result is dropped and
			    // CANCELLED_LOADING is broadcast.
			    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			    {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    }
			    else if (playlist != null)
			    {
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX_BROADCAST + "." + BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save reference to loaded data so that other components can recognize it without
                    // unneeded reloading
                    currentPlaylist = playlist;

                    i.putExtra(EXTRA_PREFIX + "." + INTENT_FILENAME, filename);
                    i.putExtra(EXTRA_PREFIX + "." + INTENT_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }
                else
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_PREFIX_BROADCAST + "." + BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add the status of the action to the Intent
                    intent1.putExtra(EXTRA_PREFIX + "." + INTENT_STATUS, status.name());

                    // Also add the file from which the load operation was attempted to the Intent
                    intent1.putExtra(EXTRA_PREFIX + "." + INTENT_FILENAME, filename);
                    broadcaster.sendBroadcast(intent1);
                }
                return;
            }

		    if ((ACTION_PREFIX_ACTION  + "." + ACTION_EXPAND).equals(action))
		    {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion starts from the playlist left by an earlier LOAD or EXPAND in this
		    	// process.
		    	Playlist base = currentPlaylist;

		    	if (base == null)
		    	{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
					return;
		    	}

		    	String playlistId = base.id;

			    // Each resource ID defaults to 0 when its extra is missing.
			    int filesId = intent.getIntExtra(EXTRA_PREFIX + "." + INTENT_FILES_RES_ID, 0);
			    int titlesId = intent.getIntExtra(EXTRA_PREFIX + "." + INTENT_TITLES_RES_ID, 0);
			    int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "." + INTENT_TRACK_TYPES_RES_ID, 0);
			    int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "." + INTENT_DESCRIPTIONS_RES_ID, 0);

		    	Playlist playlist = null;
		    	if (!cancelled)
		    	{
		    		if (base != null)
		    		{
		    			Resources res = getResources();
		    			if (res != null)
		    			{
    		    			expander = new Playlist.PlaylistExpander(base.id, base.name);
    		    			if (expander != null)
    		    			{
    		    				// getStringArray throws Resources.NotFoundException for an ID that
    		    				// names no array, so all four IDs must be supplied.
    		    				String[] files = res.getStringArray(filesId);
    		    				String[] titles = res.getStringArray(titlesId);
    		    				String[] descriptions = res.getStringArray(descriptionsId);
    		    				String[] trackTypes = res.getStringArray(trackTypesId);

                                // The new builder takes the base playlist's owner and modes before
                                // the resource arrays are applied.
                                expander.ownerClassName = base.ownerClassName;
                                expander.expandMode = base.expandMode;
                                expander.shuffleMode = base.shuffleMode;
                                expander.repeatMode = base.repeatMode;

    		    				playlist = expander.expand(files, titles, descriptions, trackTypes)
    		    						.build();
    		    			}
		    			}
		    		}
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, base.id);
		    	}
		    	// Checked after build so a cancel that arrives while expanding stops the broadcast
		    	// and the save.
		    	if (expander != null && expander.isCancelled())
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
		    	}
		    	if (playlist != null)
		    	{
                    setStatus(PlaylistStatus.EXPANDED);

					// Optionally save the expanded playlist afterwards
					boolean saveAfterLoading = intent.getBooleanExtra(EXTRA_PREFIX + "." + INTENT_SAVE_AFTER_EXPANDING, false);

                    // AudioService is given the base playlist here, not the expanded one.
                    AudioService.onPlaylistExpanded(base);

                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX_BROADCAST + "." + BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep reference to the "latest" playlist loaded/modified during the
                        // session
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_PREFIX + "." + INTENT_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }

					if (saveAfterLoading)
					{
						String filename = null;
						filename = intent.getStringExtra(EXTRA_PREFIX + "." + INTENT_FILENAME);
						// A missing filename passes this check as null; savePlaylist then rejects
						// it and broadcasts ERROR_SAVING.
						if (!("".equals(filename)))
	                        savePlaylist(playlist, filename);

                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if ((ACTION_PREFIX_ACTION + "." + ACTION_SAVE).equals(action))
            {
                // Set before saving so onDestroy does not cancel the save once it has been
                // requested.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "." + INTENT_FILENAME);
                // Saves whatever playlist the static field holds; if it is null savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // Handled in onStartCommand on the main thread; by the time it reaches the queue there
            // is nothing left to do.
            if ((ACTION_PREFIX_ACTION + "." + ACTION_CANCEL).equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here because onHandleIntent runs requests one at a time, so a queued
        // cancel would only run after the work it should stop.
        if (intent != null && (ACTION_PREFIX_ACTION + "." + ACTION_CANCEL).equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
