/*
 * An activity that lists a radio playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The playlist is built
 * straight from string-array resources, or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Radio250445_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. Player state reaches the seek bar, time text, title text and play/pause
 * buttons through AudioServiceReceiver broadcasts and the self-rescheduling progressUpdater. The
 * service is bound and the receivers registered in onStart, and all of them are released in
 * onStop. Context-menu actions add track-info dialogs, downloads through AudioCacheService,
 * sharing, and setting a track as a ringtone, notification or alarm sound after a storage or
 * system-settings permission round trip.
 */
package com.fennenix.colinde.craciun;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity listing the tracks of a radio playlist and controlling their playback through the
 * AudioService.
 */
public class Radio250445 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuCallback {
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog for each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value names the kind of sound to set and also serves as the storage-permission request
     * code, so onRequestPermissionsResult can map it back to a RingtoneManager type and
     * pendingPermissionType can hold it between steps.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int PERM_MODIFY_AUDIO_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Colour from the toolbar swatch, also painted behind the music_controls bar so the controls
     * match the toolbar.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitleText. It is saved in the bundle, and the receivers compare
     * it with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy; callers
     * null-check it before use.
     */
    private AudioService audioService;

    /**
     * This is the receiver listening for player-generated broadcast intents.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Both fields are set when cacheConnection connects. When cacheService is null, the download
     * and delete menu actions start AudioCacheService with an intent instead of calling it
     * directly.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    /**
     * Registered in onStart only when null and then unregistered and set back to null in onStop,
     * so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate and used for all three receivers, so the player, ringtone and playlist
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a running sync cannot touch the activity after it stops.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    /*** Scroll position of the currently displayed track info dialog. */
    int trackInfoScrollY;

    /**
     * Values shown in the track-info dialog. showTrackInfo writes them, the bundle keeps them
     * across recreation, and onPrepareDialog hides any row whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The AudioItem whose track info is being fetched.
     */
    AudioItem pendingItem;

    /**
     * The AsyncTask when getting info about a track.
     */
    TrackInfoTask pendingTask;

    /**
     * The uri compared by isDifferentFromLastHtml. When a live stream's uri equals it,
     * onPrepareDialog shows empty info instead of starting a fetch. Declared volatile so a write
     * made on one thread is visible on others, and kept in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Radio250445_PlaylistManager; it decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification. onServiceConnected or
     * refreshPlaylistAdapter consumes it once, whichever first has both a playlist and the
     * service.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity is retained across a configuration change; cleared on pause.
     */
    private boolean configChanging;

    /**
     * Assigned in onCreate; several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to restore the first visible row from the "listIndex" preference and, in
     * savePlaybackState, to read it back.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only while needRefreshAction is true; while it is null,
     * startRefreshing records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
     * the spinner. It is also saved in the bundle so a rotation keeps the spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists, and
     * the bundle keeps it across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the dialog's OK or cancel. On recreation it also forces the
     * playlist load in onCreate to use a maximum age of zero.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already plays a matching list, this field is
     * replaced with the service's own instance, so changes made through either one are seen by
     * both.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheState;

    /**
     * Cached views looked up lazily through findViewById. onStop clears seekBar and trackTitleView
     * so the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Starts at -1, meaning unset. onCreate fills it from ColorUtil.getAccentColor, and the share
     * actions pass it to ColorUtil.getName to build fallback text when nothing is playing.
     */
    int listeningFallbackId = -1;

    /**
     * Remember which sound kind and which track a ringtone request is for while the permission
     * dialogs run. -1 means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * This indicates the type of stream to use.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated toggles replace its text rather than queue
     * more toasts.
     */
    private Toast toast = null;

    /**
     * Color applied to the playback controls.
     */
    private int primaryColor = -536870913;

    /**
     * Derived from primaryColor by applyToolbarTheme through the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * True while the AudioService is bound.
     */
    private boolean serviceBound = false;

    /**
     * Together with serviceBound, stops onStart from starting a second bind while one is in
     * progress; it stays true until onStop unbinds a bound service.
     */
    private boolean serviceBinding = false;

    /**
     * Gate both the context-menu entries added in onCreateTrackContextMenu and the matching
     * actions in onContextItemSelected; only sharing is on here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Keeps the share action in the options menu, forced to show as an action.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick to alternate the time text's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. Track-info
     * callbacks use it to reach that thread before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means no explicit track.
     */
    private int autoPlayTrack = -1;

    /**
     * The connection to the service where the player is running.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each bind, including rebinds after onStop, so the auto-play flags below are
        // cleared after their first use.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We have bound to the player, cast the IBinder and get the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the blinker check, so the controls show the service state
            // at once; the time text then flashes only if the service is paused on this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // A non-empty service playlist that matches this one is adopted, so the activity, the
            // adapter and the service share one instance. A null or empty service playlist is
            // replaced with this one. A non-empty list that does not match is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.matches(currentList)) {
                        // Service is playing this playlist, make sure we get it:
                        playlist = currentList;
                        // The same player type value, 3, is written at every point where this
                        // activity hands a playlist to the service, and it matches the PLAYER_TYPE
                        // extras in its intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentList);
                    }
                }
                else {
                    // Give this playlist to the service:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default of starting at
                // track 0. Both flags are cleared afterwards so the auto-play runs once per
                // launch, even though onServiceConnected can fire again after each rebind. Either
                // plays only when it cuts into no other audio.
                boolean canStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its cache is switched to the shared file, and this
     * activity's own cache file is then merged into it and deleted; this order means the merge
     * targets the shared cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We have bound to the cache service, cast the IBinder and get the service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio250445_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, giving a flashing time while
     * paused. The state broadcasts stop it and force the text visible for Preparing, Stopped and
     * Playing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time text once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // The runnable reposts itself on seekBar when that view exists, else on
            // timeCurrentView, and stops rescheduling once isPlaying is false; updatePlaybackUi
            // starts it again. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Bundle keys shared by onSaveInstanceState and the restore path in onCreate. A missing key
     * reads back as false, null or, for the scroll position, 0.
     */
    private static final String PKEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PKEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PKEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PKEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PKEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PKEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PKEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PKEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PKEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PKEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PKEY_START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String PKEY_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    private static final String PKEY_PLAYLIST_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String PKEY_STATUS_TEXT = "StatusText";

    /**
     * The storage permission checked and requested before a track is handed to SetRingtoneService.
     */
    private static final
    String PERMISSION_WRITE_EXTERNAL_STORAGE =
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Builds the share or "listening to" text for one item. For example, title "Carol", no album,
     * artist "Choir" and year "1990" give "Carol (Choir, 1990)", followed by a space and the uri
     * when hasUrl is true. With no title the uri alone is used. The result always goes through
     * R.string.listening_to, even when the inner text is empty.
     */
    private String buildNowPlayingText(@Nullable AudioItem item)
    {
        String nowPlaying = "";
        if (item != null) {
            String fromTitle = item.title;
            if (fromTitle != null && fromTitle.length() > 0) {
                AudioItem track = item;
                String album = track.album;
                String artist = track.artist;
                // The value shown in the parentheses after album and artist is the item's year
                // field.
                String shoutcast = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                nowPlaying = fromTitle;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasShoutcast)
                            nowPlaying += ", " + shoutcast;
                    }
                    else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasShoutcast)
                                nowPlaying += ", " + shoutcast;
                        }
                        else if (hasShoutcast) {
                            nowPlaying += shoutcast;
                        }
                    }
                    nowPlaying += ")";
                }

                if (item.hasUrl())
                    nowPlaying = nowPlaying + (nowPlaying.length() > 0 ? " " : "") + item.uri;
            }
            else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        String allMessage = getString(R.string.listening_to, nowPlaying);
        return allMessage;
    }

    /**
     * Records the request first so it can resume after the permission result. If
     * WRITE_EXTERNAL_STORAGE is missing, it either explains through showConfirmDialog or asks
     * directly, with which doubling as the request code. If the permission is already granted, it
     * sets the sound at once and clears the pending pair. A which value outside the three
     * constants falls through the switch and does nothing.
     */
    private void setRingtoneWithPermission(int which, int selection)
    {
        pendingPermissionType = which;
        pendingItemIndex = selection;

        if (ContextCompat.checkSelfPermission(this,
                PERMISSION_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Uses the stored pendingPermissionType rather than this listener's
                            // own which, which here is the clicked button; declining or any other
                            // button drops the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio250445.this,
                                            new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.

                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, which);
            }
        }
        else {
            // Maps the request kind to the RingtoneManager type passed to setRingtoneForItem.
            switch (which) {
            case PERMISSION_RINGTONE:
                setRingtoneForItem(selection, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                setRingtoneForItem(selection, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                setRingtoneForItem(selection, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Radio250445_PlaylistManager to load the saved JSON playlist, with maxAgeMillisecs in
     * the MAX_AGE_MILLISECS extra. The result arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver falls back to expandPlaylist on the
     * second. onCreate passes one day, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.action.LOAD", null,
                this, Radio250445_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250445_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Runs on return from the system write-settings screen. If the app may now write settings and
     * a request is pending, the ringtone flow resumes with the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case PERM_MODIFY_AUDIO_SETTINGS:
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * This method is registered to handle clicks on UI elements.
     * @param view The view clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Dispatches on view id. Play, pause and stop go to the service only when it is known;
        // previous and next move the local playlist when the service is not playing this list.
        if (view != null) {
            // Select the correct action based on the view ID:
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // The playlist is handed over before the play intent, so the TRACK_INDEX extra
                // refers to this list. With no playlist the index defaults to 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this list, the service moves the track. Otherwise only
                // the local current index moves, and the rows are redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle based on getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * This is called when the user taps on a context item. It calls specific handler methods depending
     * on the item tapped.
     * @param menuItem Information about the menu item tapped.
     * @return Return false to allow normal context menu processing to proceed; true to consume it herein.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The menu item id carries the track index and the group id selects the action, as set up
        // by onCreateTrackContextMenu; an id of -1 means there is no track context.
        boolean consumed = false;

        int track = menuItem.getItemId();
        if (track != -1) {
            Intent intent;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
            case 1: // Ringtone
                // Android 6 and later need system-settings write access first, granted on a
                // separate screen; the storage permission step comes after.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(PERMISSION_RINGTONE, track);
                    else
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, track);
                }
                consumed = true;
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION_SOUND, track);
                    else
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, track);
                }
                consumed = true;
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(PERMISSION_ALARM_SOUND, track);
                    else
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, track);
                }
                consumed = true;
                break;
            case 4: // Share
                if (shareAllowed) {
                    // Shares the chosen track's text through ACTION_SEND. If the built text is
                    // empty, the listening_to string is filled with the name from
                    // ColorUtil.getName instead.
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                String channelName = ColorUtil.getName(this , listeningFallbackId);
                                nowPlaying = getString(R.string.listening_to, channelName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                consumed = true;
                break;
            case 12: // Download
                // Live streams and items that are not downloadable are skipped. When the cache
                // service is bound it queues the download directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY false starts the service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                        }
                        else {
                            intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                consumed = true;
                break;
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                consumed = true;
                break;
            // Builds a PLAY intent for this track and wraps it in a PendingIntent that the cache
            // service can fire once the download ends. The play intent itself carries a second
            // PendingIntent that reloads the playlist. Each PendingIntent gets a fresh IdGenerator
            // request code so they do not replace each other.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String channelTitle = item.title;
                        intent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", track);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250445_PlaylistManager.getActionPrefix());

                        if (channelTitle != null && !channelTitle.isEmpty())
                            intent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", channelTitle);

                        Intent loadIntent = Radio250445_PlaylistManager.createLoadIntent(this,
                                "Radio250445_playlist.json");
                        final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT";
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);

                        PendingIntent autoplay = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        // When the cache service is not bound, the same request is sent as a
                        // DOWNLOAD intent with AUTOPLAY true and the autoplay PendingIntent
                        // attached.
                        if (autoplay != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        item.uri, false, true, autoplay);
                            }
                            else {
                                intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", autoplay);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                consumed = true;
                break;
            case 14: // Play
            case 15: // Play playlist
                playTrack(track);

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Pause acts only when the service plays this playlist and the chosen row is its
            // current track; a pause on another row does nothing.
            case 16: // Pause
                if (audioService != null) {
                    boolean playingThis = playlist != null && playlist.matches(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                consumed = true;
                break;
            case 17: // Stop
                if (audioService != null) {
                    boolean playingThis = playlist != null
                            && playlist.matches(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                consumed = true;
                break;
            // For the current track of this playlist, playback stops and the saved progress is set
            // to 0. For any other track only the progress is cleared, which needs the cache
            // service. The rows are redrawn only when something was cleared.
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    boolean playingThis = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track);
                    if (playingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        cleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                consumed = true;
                break;
            // Removes the cached file for the item, either directly or through a DELETE intent
            // when the cache service is not bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                consumed = true;
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // that eventually calls showTrackInfo.
            case 6: // Information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                consumed = true;
                break;
            default: // No match!
                consumed = super.onContextItemSelected(menuItem);
                break;
            }
        }
        else {
            // There is no context information; ask the base class:
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * Sets up the controls and the list, restores saved state, chooses how the playlist is
     * obtained, and applies theme colours. The playlist may arrive later, through a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250445_activity_title);

        // The controls come from a ViewStub inflated with the radio layout; setInflatedId(NO_ID)
        // leaves the inflated root's own id in place.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsInflatedView = controlsViewStub.inflate();
            if (controlsInflatedView == null) {
                // Inflation failed.
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still -1, so a value already set is kept.
        if (listeningFallbackId == -1)
            listeningFallbackId = ColorUtil.getAccentColor(this);

        boolean refreshPlaylist = false;
        // A non-null pending item means a track-info fetch was interrupted by recreation;
        // refreshPlaylist then forces a fresh load so the fetch can resume.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PKEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PKEY_LAST_BAD_7_HTML);

            AudioItem pendingAudioItem = savedInstanceState.getParcelable(PKEY_GETTING_TRACK_INFO);
            pendingItem = pendingAudioItem;
            if (pendingAudioItem != null)
                refreshPlaylist = true;
            trackInfoTitle = savedInstanceState.getString(PKEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PKEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PKEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PKEY_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(PKEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PKEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PKEY_TRACK_INFO_SCROLLY, 0);

            String savedStatusText = savedInstanceState.getString(PKEY_STATUS_TEXT);
            statusText = savedStatusText;
            if (savedStatusText != null)
                setTrackTitleText(savedStatusText);

            startProgressWhenReady =
                    savedInstanceState.getBoolean(PKEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PKEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(PKEY_PLAYLIST_EXPANDABLE);
        }

        Intent callerIntent = getIntent();
        boolean fromNotification = false;
        if (callerIntent != null) {
            // The explicit track is honoured only on a fresh start; after recreation it is -1, so
            // a rotation does not replay.
            autoPlayTrack = savedInstanceState == null ? callerIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch without the fromNotification extra sets this to true, while
        // opening from the player notification or recreating sets it to false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded asynchronously with a one-day
        // maximum age (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 when track info must be
        // restored. Otherwise the list is built at once from the resource arrays and shown.
        if (!Radio250445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250445_track_types,
                    R.array.Radio250445_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                int playlistLifetime = 24 * 60 * 60 * 1000; // one day in milliseconds
                if (showingTrackInfo || refreshPlaylist)
                    playlistLifetime = 0;
                loadPlaylist(playlistLifetime);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250445/radio_playlist_886536_340820_250445";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio250445_track_files,
                        R.array.Radio250445_track_titles,
                        R.array.Radio250445_track_descriptions,
                        R.array.Radio250445_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy loading or expanding, no new request is sent. The flags
            // are recomputed only on a fresh start, since saved state already holds them, and the
            // spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250445_track_types,
                        R.array.Radio250445_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio250445_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        @SuppressWarnings("deprecation")
        Display screenSize = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screenSize != null)
            displayRotation = screenSize.getRotation();

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
        // Cancelling the progress dialog stops the running fetch and drops both the pending item
        // and the dialog, so a later request starts fresh; with no task running the cancel only
        // closes it.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;

                        pendingItem = null;
                        Radio250445.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll. Both OK and cancel clear showingTrackInfo, so a later recreation does
        // not reopen it.
        case DIALOG_TRACK_INFO:
            final LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * This is called when the options menu is populated with items.
     *
     * @param menu The options menu within which you can place items.
     * @return True to show the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible is false, the share item is removed from the inflated menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A refresh requested before the menu existed
        // starts its spinner now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops any track-info fetch so its callback cannot reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * This is called when the user taps on an option menu item. It calls specific handler methods depending
     * on the item tapped.
     * @param item Information about the menu item tapped.
     * @return Return false to allow normal processing to proceed; true to consume it herein.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();

        switch (id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle items return false, so the base class also sees the selection.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        // Prefers the service's now-playing text when it has a track, ignoring the no_track
        // placeholder, and appends the current item's uri when hasUrl is true. Otherwise it builds
        // the text from the playlist's current item, and as a last resort uses the ColorUtil name.
        case R.id.share: {
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String musicTitle = audioService.getNowPlayingText();
                if (musicTitle != null && musicTitle.length() > 0 &&
                        !musicTitle.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, musicTitle);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item1.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item2);
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ColorUtil.getName(this , listeningFallbackId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            consumed = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        // The list position is saved before the playlist is rebuilt.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        default:
            break;
        }

        // We didn't handle it; ask the base class:
        if (!consumed)
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    /**
     * Saves list position and player state on every pause. configChanging is cleared here, so it
     * is true only between onRetainCustomNonConfigurationInstance and the next pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts the fetch each time the progress dialog is shown, picking a task by item kind: live
     * streams use StreamInfoTask, assets use AssetInfoTask, and other items use ShoutcastInfoTask.
     * Track info is rendered from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingItem != null) {
                AudioItem audioItem = pendingItem;
                // A live stream whose uri equals lastBadHtml gets empty info straight away instead
                // of a new network request.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Radio250445StreamListener callback = new Radio250445StreamListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        TrackInfo2 result = TrackInfo2.empty();
                        showTrackInfo(audioItem, result);
                    }
                }
                else {
                    pendingItem = audioItem;
                    Radio250445TrackInfoCallback callback = new Radio250445TrackInfoCallback(this, audioItem);
                    // Asset paths are relative to the playlist folder; for example, folder "radio"
                    // and uri "a.mp3" open "radio/a.mp3". An empty or null folder leaves the uri
                    // as is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String assetPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new TrackInfoFallbackTask(this, audioItem));
                        }
                    }
                    else {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                // The pending item is missing; follow up on the main thread.
                if (handler != null)
                    handler.post(new Radio250445ToastRunnable(this));
            }
            break;
        case DIALOG_TRACK_INFO:
            // Each of the five detail rows (artist, album, year, trackInfoShoutcast and
            // description) shows its heading, divider and text only when its value is non-empty,
            // and is GONE otherwise. A missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // trackInfoScrollY holds a value restored from the bundle, or 0 for a
                        // fresh dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Uses the stored pendingItemIndex, since the grant result carries only the request code. Both
     * pending values are cleared afterwards on every path, including denial and codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
        case PERMISSION_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            // else permission denied, we'll do nothing.
            break;
        case PERMISSION_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            // else permission denied, we'll do nothing.
            break;
        case PERMISSION_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            // else permission denied, we'll do nothing.
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, a stored EXPANDED status triggers a new expansion and
     * SAVED triggers a reload with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status =
                    Radio250445_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long playlistLifetime = 24 * 60 * 60 * 1000; // one day in milliseconds
                loadPlaylist(playlistLifetime);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read only while it is showing, so a closed dialog keeps
     * the last stored value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(PKEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(PKEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(PKEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PKEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(PKEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PKEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PKEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PKEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PKEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PKEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PKEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(PKEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PKEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(PKEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player, unless already bound or binding, and registers the three local
     * receivers, each guarded by a null check, before refreshing the UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to Service
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE starts the service if needed; the START action and
            // PLAYER_TYPE extra travel with the bind intent.
            Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync task, unbinds, and unregisters all three receivers. The cached title and seek bar
     * views are dropped and the spinner is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio250445_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both binding flags are cleared only after a successful bind, so onStart can bind again
        // next time.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;

        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentColor)
    {
        // -1 means the swatch has no colour; the content colour is still applied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomLayout != null)
                bottomLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int track)
    {
        // Negative indexes, for example from a row with no position, are ignored.
        if (track < 0)
            return;
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track)
    {
        // Each entry uses the track index as its item id and the action's group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share). The ringtone entry also needs telephony,
        // and info needs a real item.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony())
                    menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio250445_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper for the "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * This is used to indicate that the toolbar is visible.
     * @return True to include the toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets the current index, then plays only when the adapter has an item at that index and the
     * service is known. The playlist is handed over before the play intent. When not bound, it
     * binds with the same intent and returns, leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(track) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi write the new now-playing title,
            // since it sets the title only when this view is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist in afterwards. It then scrolls to
     * the saved "listIndex" (default 0) and, once the service is known, performs the one-time
     * auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250445));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: play when stopped, or paused on a different
            // playlist. An explicit track wins over track 0.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play this returns early. With the service still unknown,
                // the flag survives for onServiceConnected to consume.
                if (!autoPlayPending)
                    return;
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file under a fixed name, separate from the per-activity getPreferences file,
     * holding the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the persisted name, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row) stored as 0, plus the playlist's player
     * state and current index. commit writes synchronously, so the values are on disk before the
     * pause finishes.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Builds an empty playlist shell, hands it to the manager through its static setter, and
     * starts an EXPAND request with the resource-array ids and SAVE_AFTER_EXPANDING. The spinner
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250445_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250445/radio_playlist_886536_340820_250445";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio250445_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250445_track_files);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250445_track_titles);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250445_track_descriptions);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250445_track_types);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250445_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, so it must be set
     * before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.action.SAVE", null,
                this, Radio250445_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250445_playlist.json");
        Radio250445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refuses when external storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is asked for on a device without telephony, and explains each case
     * with a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForItem(int selection, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selection))
                    item = playlist.getItem(selection);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio250445.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String name = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This class syncs the cache with the current playlist, on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250445 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean queueEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Get details about the current playing track:
                    boolean inCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = inCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Now poll each track to keep it in sync with the cache:
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentItem);

                            // Don't touch the cache state if it isn't in the cache:
                            boolean inCache = activity.cacheService.isTracked(key);
                            if (inCache) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // An item flagged downloaded whose file is gone, or whose caching
                                // is not allowed, loses the flag.
                                if (cacheItem.downloaded) {
                                    // "mark for cache" is on, see if it has been deleted
                                    // from cache or not:
                                    boolean cachePresent =
                                            cacheEnabled && isCachedFile(activity, cacheItem.fileName);

                                    // If nothing is in cache, then set the indicator to false:
                                    if (!cachePresent) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // "mark for cache" is off, see if it has been deleted
                                    // from cache or not:
                                    boolean cachePresent =
                                            cacheEnabled && isCachedFile(activity, cacheItem.fileName);

                                    if (cachePresent) {
                                        // Something is in cache, ensure that the indicator is true:
                                        activity.cacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the downloader again when downloads
                                // are allowed, skipping live streams and items that are not
                                // downloadable.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // This item is queued for download
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!inCurrentPlaylist || !isCurrentAudioItem) {
                                        // This item is no longer playing; reset it
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped player leaves it unchanged.
                            if (inCurrentPlaylist && isCurrentAudioItem) {
                                // This is the selected item in this playlist; keep the cache current:
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player service, just sync with what's cached locally:
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            // Don't touch the cache state if it isn't in the cache:
                            boolean inCache = activity.cacheService.isTracked(key);
                            if (inCache) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // "mark for cache" is on, see if it has been deleted
                                    // from cache or not:
                                    boolean cachePresent =
                                            cacheEnabled && isCachedFile(activity, cacheItem.fileName);

                                    // If nothing is in cache, then set the indicator to false:
                                    if (!cachePresent) {
                                        activity.cacheService.setDownloaded(key, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // "mark for cache" is off, see if it has been deleted
                                    // from cache or not:
                                    boolean cachePresent =
                                            cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (cachePresent) {
                                        // Something is in cache, ensure that the indicator is true:
                                        activity.cacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's player does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playerStateValue = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
                intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateValue);
                switch (playerState) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // Resets the seek bar and time and shows the play button. The title is blanked
                // unless it already shows no_track.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                }

                // Any state change redraws the rows so their play indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The time text updates even when the seek bar is missing; the position defaults
                // to 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes no_track. A stopped player whose title shows something
                // other than no_track gets a blank title instead, matching the Stopped handling
                // above.
                String nowPlaying = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(intentAction)) {
                // Player errors replace the title text; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String playlistAction = intent.getAction();
            // autoPlay is worked out against the old playlist field before it is replaced: true
            // when the service has no list or its list matches. The loaded list gets repeat OFF
            // and the persisted shuffle mode.
            if ("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistAction)) {
                boolean autoPlay;
                if (audioService == null)
                    autoPlay = false;
                else {
                    Playlist current = audioService.getPlaylist();
                    autoPlay = current == null || current.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio250445_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list before refreshPlaylistAdapter runs its
                    // auto-play check. The list is then saved back, and the paused blinker is
                    // restored if needed.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistAction)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistAction)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asked for SAVE_AFTER_EXPANDING. The spinner stops even when no playlist
                // came back.
                boolean autoPlay;
                if (audioService == null)
                    autoPlay = false;
                else {
                    Playlist current = audioService.getPlaylist();
                    autoPlay = current == null || current.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio250445_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshing();
            }
            else if ("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistAction)) {
            }
            else if ("com.fennenix.colinde.craciun.Radio250445.PlaylistManager.broadcast.ERROR".equals(playlistAction)) {
                // Only an expansion error stops the spinner; load and save errors are ignored.
                // valueOf throws for an unknown status name.
                String statusValue = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private boolean canWriteSystemSettings()
    {
        // From API 23 the app needs explicit permission to write system settings; earlier versions
        // grant it with the install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephonyStatus;
        // A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE,
        // as on Wi-Fi-only tablets, counts as absent.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
            hasTelephonyStatus = true;
        else
            hasTelephonyStatus = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephonyStatus;
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isCachedFile(Radio250445 radio250445, String cachePath)
    {
        // True only when the cache service is bound, the name is non-empty and the path it
        // resolves to exists on disk.
        return radio250445.cacheService != null &&
                cachePath != null && cachePath.length() > 0 &&
                new File(radio250445.cacheService.getCachePath(cachePath)).exists();
    }

    /**
     * Applies the mode to the local playlist and to the service's, which can be different objects,
     * and persists it as PLAYLIST_MODE so getPlaylistMode returns it next time. A toast appears
     * only for a non-empty message.
     */
    private void setPlaylistMode(@NonNull Playlist.ShuffleMode shuffleMode,
            String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist selectedList = null;
        if (audioService != null)
            selectedList = audioService.getPlaylist();
        if (selectedList != null)
            selectedList.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Pushes the mode to the service and the local playlist and persists it as REPEAT_MODE; a
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private String getRingtoneTypeName(int type)
    {
        String retval;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            retval = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            retval = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retval;
    }

    private void applyToolbarTheme(int contentColor)
    {
        // -1 means no swatch colour: the toolbar theme's text colour is used if the attribute
        // resolves, or primaryColor keeps its value. secondaryColor starts as primaryColor and is
        // derived from the theme when one exists.
        if (contentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                primaryColor = contentColor;
            }
        }
        else {
            primaryColor = contentColor;
        }
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId),
                    primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text are
        // coloured to match.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(primaryColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the shared Toast is created on first use.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it tells them apart by the which value. The cancel
        // listener covers dismissal with Back or by tapping outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then, on confirmation, opens the system write-settings screen
     * for this package; the answer returns in onActivityResult with PERM_MODIFY_AUDIO_SETTINGS.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int which, int selection)
    {
        pendingPermissionType = which;
        pendingItemIndex = selection;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
                            startActivityForResult(intent, PERM_MODIFY_AUDIO_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its position. If the service
     * already has an identical list, only the player state is copied. If it plays a list that does
     * not match, the method returns without changing it. For a partial match, the current track is
     * found in the new list by item and then by uri; for example, a current item found at index 4
     * becomes index 4 of the new list.
     */
    private void applyLoadedPlaylist(@NonNull Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();
                if (!currentList.isIdentical(playlist)) {
                    // The player is not playing a full match of this playlist, handle this
                    // situation:
                    if (!currentList.matches(newPlaylist)) {
                        // The player is using a different playlist than
                        // is currently loaded, so keep the two separate.
                        return;
                    }

                    // The player is playing a partial match for this playlist,
                    // update with newly loaded details, if any:
                    int trackIndex = currentList.getCurrentIndex();
                    // The old index is trusted only while the item at that index is still the one
                    // the service plays; otherwise a lookup is needed, and a null current item
                    // gives -1.
                    if (trackIndex == -1 || !AudioItem.areSame(
                            currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Use matching track in newly loaded playlist:
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Fallback; matching on URI should provide a match:
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The player state is copied into the new list so savePlaybackState and the rows
                // show what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called by the fetch callbacks when info is ready. It clears the pending task and item at
     * once and posts the rest to the handler, so the dialogs are removed and shown on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        // Remove the dialog and show the track info, making sure it's all done in the
        // main thread:
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Remove the Getting Track Info Dialog:
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // A null result, or the shared empty instance (compared by identity), shows
                    // just the item's title with an empty trackInfoShoutcast row.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        shoutcast = "";
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // For example, item title "Station" and song title "Carol" give "Station",
                        // a blank line, then "Carol"; an empty song title leaves just "Station".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                audioItem.title + newLine + newLine + trackInfo.getSongTitle() :
                                        audioItem.title;
                        // A non-zero status reads as online and zero as offline. Status, current
                        // and unique listeners, peak, max and bitrate are joined with the system
                        // line separator.
                        int resId = trackInfo.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        String status = getString(resId);
                        String metadataListenersCurrent = getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String metadataListenersPeak = getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String metadataListenersMax = getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        shoutcast = status + newLine + metadataListenersCurrent
                                + newLine
                                + metadataListenersPeak
                                + newLine
                                + metadataListenersMax
                                + newLine
                                + bitrate;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // remain, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String fromUri)
    {
        // A null uri counts as not different.
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    private void setTimeText(String text)
    {
        // The view is looked up on first use and kept for later calls; the text is dropped if the
        // layout lacks it.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void updatePlayPauseButtons(boolean expectedState)
    {
        boolean updatedState;
        // The pause button shows only when playing is expected and the service plays this
        // playlist; in every other case the play button shows.
        if (!expectedState)
            updatedState = false;
        else {
            boolean isCurrentList = isPlayingThisPlaylist();
            updatedState = isCurrentList;
        }

        // Show/hide play and pause buttons, as applicable:
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (updatedState)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (updatedState)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitleText(String statusValue)
    {
        // The text is stored even when the view is missing, so it survives into the saved state
        // and can be shown later.
        statusText = statusValue;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusValue);
    }

    private void startRefreshing()
    {
        boolean startWhenReady;
        // With the menu built, the refresh item's action view is expanded as the spinner.
        // Otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshing()
    {
        // Also clears the deferred request so a later menu build does not start the spinner.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Acts only while the service plays this playlist. The title is written only when the
        // cached view is null, as after playTrack or onStop. When playing, progressUpdater is
        // scheduled one second ahead.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Playlist.matches decides whether the service's list is this activity's; a null service
        // or playlist gives false.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

}
