/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to
 * the volatile status field and to private shared preferences, so the static readStatus helpers
 * can query progress from any context. A successful load or expand stores its playlist in the
 * static currentPlaylist, and expand and save read that field as their input, so they have nothing
 * to work on until a load has succeeded. Cancel requests are acted on in onStartCommand on the
 * main thread, where they flag the running loader and expander while the worker is busy.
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

public class Radio250444_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.fennenix.colinde.craciun.Radio250444.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    /**
     * These two broadcasts are package-private, so other classes in the package can register for
     * them; the other three stay private.
     */
    static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME               = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS      = "com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID           = "com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = "com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = "com.fennenix.colinde.craciun.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile, so a cancel reaches the current instance.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request in onStartCommand; the load branch checks it after loading and the
     * expand branch checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance; load and expand replace it on success.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The prefix without its final dot, so "...PlaylistManager." becomes "...PlaylistManager"; it
     * names the shared-preferences file that holds the status.
     */
    private static final String PEFS_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PEFS_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio250444_PlaylistManager() {
        super("Radio250444_PlaylistManager");
    }


    /**
     * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist skip the age
     * check, unlike the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Radio250444_PlaylistManager.ACTION_LOAD, null,
                context, Radio250444_PlaylistManager.class);
        loadIntent.putExtra(Radio250444_PlaylistManager.EXTRA_FILENAME, filename);
        // 0: don't check the file's age
        loadIntent.putExtra(Radio250444_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Tries to load the specified playlist.
     *
     * @param filename filename of the playlist file.
     * @param maxAgeMillis if greater than 0 and the file is older, will not be loaded
     * and status will be set to {@link PlaylistStatus#STALE}.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load began.
                long now = System.currentTimeMillis();
                // if maxAgeMillis is 0 or less, don't check age
                playlistLoader.load(this, filename);
                // A loader that is cancelled or has failed without throwing leaves playlist null
                // and does not touch the status, so the caller's LOADING status remains.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: now 1000 and timestamp 400 give an age of 600; with maxAgeMillis
                    // 500 the file is stale, and with 0 it is accepted. A timestamp later than now
                    // gives a negative age, which counts as stale whenever an age limit applies.
                    long age = now - playlistLoader.timestamp;
                    boolean sane = age >= 0;
                    if (maxAgeMillis > 0 && (!sane || age > maxAgeMillis)) {
                        // too old
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller stores currentPlaylist and
                        // sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none was ever stored;
     * valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PEFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PEFS_PLAYLIST_MANAGER_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(PEFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Each of these helpers reads the stored status once, so the answer reflects the last step
     * committed by whichever request is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Sets SAVED and broadcasts the filename on success. It sets ERROR_SAVING and sends an error
     * broadcast when the playlist is null, the filename is null or empty, or the write throws
     * IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader field, so a cancel or onDestroy during the save sees
            // this loader; onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(Radio250444_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    saved = false;
                }
            } else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // When the filename is null, the error broadcast carries no filename extra.
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PEFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PEFS_PLAYLIST_MANAGER_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the BROADCAST_ERROR intent with the current status
     * (which may not be PlaylistStatus.ERROR_*, e.g. PlaylistStatus.CANCELLED_*).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sending broadcasts needs a Context, so the manager is obtained here once the service
        // exists.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; otherwise a running
        // or pending loader is marked cancelled, and a running or pending expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onHandleIntent runs queued requests in order on one worker thread, so a cancel has
            // to act here on the main thread while earlier work is still running. The intent is
            // still queued afterwards and reaches an empty branch there.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // this queues the intent for onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent localResultIntent = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so status queries see the load at
                // once; loadPlaylist may overwrite it with STALE, FRESH, NOT_FOUND or
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default: one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // in case the load or expand was cancelled
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        localResultIntent = new Intent();
                        localResultIntent.setAction(Radio250444_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        localResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;

                        localResultIntent.putExtra(EXTRA_FILENAME, filename);
                        localResultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(localResultIntent);
                    } else {
                        localResultIntent = new Intent();
                        localResultIntent.setAction(Radio250444_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        localResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the loader stopped without
                        // throwing.
                        localResultIntent.putExtra(EXTRA_STATUS, status.name());
                        localResultIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localResultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands currentPlaylist from four string-array resources whose ids come from
                // extras; each id defaults to 0 when its extra is absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                // bundle of resource ids
                if (playlistToExpand != null) {
                    final String currentPlaylistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check; savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the id, name, owner and the expand, shuffle
                                // and repeat modes of the current playlist, so the built playlist
                                // keeps them.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                    playlistExpander.expandMode = playlistToExpand.expandMode;
                                    playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                    playlistExpander.repeatMode = playlistToExpand.repeatMode;

                                    // The arrays are passed in a fixed order: files, titles,
                                    // descriptions, then track types.
                                    expandedPlaylist = playlistExpander.expand(
                                            files,
                                            titles,
                                            descs,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // This is checked before the result, so a cancel that arrives during expand
                    // reports CANCELLED_EXPANDING even when a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist that was expanded, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            localResultIntent = new Intent();
                            localResultIntent.setAction(Radio250444_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            localResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            localResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localResultIntent);
                        }

                        // The save runs only after the EXPANDED broadcast, and its own SAVING
                        // status, then SAVED or ERROR_SAVING, replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; a null current playlist still ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }
}
