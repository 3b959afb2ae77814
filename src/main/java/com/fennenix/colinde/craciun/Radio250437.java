/*
 * An Android screen that lists a radio playlist in a RecyclerView, with play, pause and stop
 * controls that drive a bound AudioService. The playlist is built straight from resource arrays,
 * or it comes from Radio250437_PlaylistManager through load, expand and save requests whose
 * results return as local broadcasts to PlaylistManagerReceiver. When the audio service connects,
 * the activity reconciles its playlist with the service's list and may auto-start a track named by
 * the launching intent, or track 0 on a fresh launch. AudioServiceReceiver keeps the title,
 * elapsed time and buttons in step with the service. The binding and all receivers are set up in
 * onStart and released in onStop, and context-menu actions cover track info dialogs, sharing,
 * ringtone setting behind permission checks, and cache downloads.
 */
package com.fennenix.colinde.craciun;

import android.Manifest;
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
 * The screen is its own click listener for the control buttons, and it is also the track-click and
 * context-menu callback that PlaylistAdapter calls back into for each row.
 */
public class Radio250437 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.ContextMenuCallback {
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" variant.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    private static boolean flagEnabled = true;

    /**
     * Set true when the framework asks to retain a non-configuration instance, and reset to false
     * on every onPause.
     */
    private boolean retainingInstance;

    /**
     * 0xffffffff means "not chosen yet": onCreate replaces it with the accent colour, and the
     * share actions turn it into a colour name for their default text.
     */
    int themeColor = 0xffffffff;
    /**
     * Only set when the toolbar swatch reports a background other than 0xffffffff; it is then
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Both colours are recomputed by applyThemeColor; secondaryColor is derived from primaryColor
     * through the toolbar theme when one is defined.
     */
    private int primaryColor   = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Read only when the activity is created without saved state, so a recreated screen does not
     * start the same track again.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * These keys live in the activity's own getPreferences file, not in the PREFS_NAME file:
     * savePlaybackState writes all three and refreshPlaylistView reads back the list position.
     */
    static final String KEY_LIST_VIEW_POSITION = "listIndex";
    static final String KEY_PLAYER_STATE = "playerState";
    static final String KEY_NOW_PLAYING_TRACK = "currentTrack";

    /* List and player controls. */

    protected   RecyclerView  recyclerView;
    /**
     * Kept so that savePlaybackState can read the first fully visible row and refreshPlaylistView
     * can scroll back to it.
     */
    protected   LinearLayoutManager  layoutManager;

    private SeekBar  seekBar;

    private  ImageButton   playButton;
    private  ImageButton   pauseButton;
    private  ImageButton   stopButton;

    private TextView timeCurrentView;
    /**
     * The phase of the blinking time display; every run of timeBlinker flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Looked up lazily; onStop and playTrack reset it to null, and updatePlaybackUi writes the
     * now-playing title only while it is null.
     */
    private TextView trackTitleView;

    /**
     * All three receivers are registered with broadcastManager in onStart and unregistered and
     * nulled in onStop; the null checks keep a repeated onStart from registering twice.
     */
    private AudioServiceReceiver  audioServiceReceiver;
    private SetRingtoneReceiver  setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;

    /**
     * Inflated with the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View  trackInfoView;
    /**
     * Fields shown by the track info dialog. fillTrackInfo fills them from a fetch result, and
     * they are saved and restored with the instance state so that a recreated dialog shows the
     * same text.
     */
    int  trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;

    /**
     * The track whose info is being fetched. A non-null value means a fetch is pending; it is
     * saved in the instance state and cleared when the fetch finishes or is cancelled.
     */
    AudioItem  pendingTrack;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask   trackInfoTask;

    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean trackInfoShowing;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingTask;

    /**
     * These request codes double as the values kept in pendingPermissionType and are matched again
     * in onRequestPermissionsResult; 50 marks the return from the system write-settings screen.
     */
    private static final int REQUEST_GRANT_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_GRANT_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_GRANT_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys of the instance-state Bundle written by onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String REFRESH_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * -1 in either field means no ringtone request is waiting. They carry the request code and the
     * track index across the permission dialogs, the settings screen and their result callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    public static final String EXTRA_PLAYER_TYPE =
            "com.fennenix.colinde.craciun.extra.PLAYER_TYPE";

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static final String ACTIVITY_NAME = "Radio";

    /**
     * A shared preferences file, separate from the activity's getPreferences file, that holds the
     * stored shuffle and repeat modes by enum name.
     */
    public static final String PREFS_NAME = "com.fennenix.colinde.craciun.AudioActivity";
    public static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    public static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the last one.
     */
    private Toast toast = null;

    /**
     * Saved and restored across recreation; when true, the playlist is managed through the
     * playlist manager service and is saved again on onStop.
     */
    private boolean  playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; the first place that finds both a
     * playlist and a connected service plays track 0 and clears it.
     */
    private boolean  pendingAutoStart;

    /**
     * serviceBound is true between the connection callback and onStop or a disconnect.
     * serviceBinding is set as soon as a bind starts and stays set until onStop finds the service
     * bound, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Once connected, the callback caches the service, refreshes the controls, starts the pause
     * blink if needed, reconciles the playlists and handles any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced; the
            // result is checked for null before the service is used below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            usesTimeText();
            // Brings title, time and buttons up to date with whatever the service is already
            // doing.
            updatePlaybackUi();

            // Don't start updating position while paused.
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }

            // Update playlist now that we're bound to our service.
            if (playlist != null &&
                    audioService != null) {
                // If the activity's playlist is still null, perhaps because it is loading, this
                // whole block is skipped and the pending auto-play waits for refreshPlaylistView.
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // Update current settings only if it's the same playlist.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Service has an empty playlist. Try to set it up.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();

                // A track may start only if the service is stopped, or paused on a different list.
                // For example, when the service is paused on this same list, canStart is false and
                // reopening the screen does not restart playback from the top.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(serviceList));
                // An explicit track from the launching intent wins over the plain auto-start. Both
                // requests are cleared here, even when canStart is false, so each happens at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                }
                else if (pendingAutoStart) {
                    if (canStart) {
                        playTrack(0);  // play from beginning
                    }

                    pendingAutoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, it points the cache service at the shared cache file before it passes this
     * activity's own cache file to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250437_cache.dat");

            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any pending cache task is dropped when the cache service disconnects.
            pendingTask = null;
            usesAudioCache();
        }
    };

    /**
     * Created on the UI thread with the activity, so the runnables posted to it, including those
     * from fetch callbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation time, -1 until onCreate reads it.
     */
    private int lastRotationIndex = -1;
    /**
     * Index of the track to start once a playlist and the service are both available, or -1 for
     * none.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh item from the latest menu inflation, or null. refreshProgressPending records a
     * request to show its progress view that arrived before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean  refreshProgressPending;
    /**
     * Kept in the instance state; onCreateOptionsMenu removes the refresh item when this is false.
     */
    private boolean  refreshActionNeeded;   /* Hide refresh item if unused. */

    /**
     * Each run flips the time view between visible and invisible, so repeated runs make it blink
     * while playback is paused; stopTimeBlinking forces it visible again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;

                if (timeBlinkOn) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none to give; the time then shows
                    // 0:00, and the -1 passed to setProgress is clamped by the SeekBar to its
                    // minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setTimeText(timeZeroText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a SeekBar, only the text display is updated, and the next tick is
                    // posted on the time view.
                    usesTimeText();
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText(timeZeroText);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Fixed feature switches of this player.
    private static boolean showsVideo() {
        return false;
    }

    private static boolean usesTimeText() {
        return true;
    }

    private static boolean showsNowPlaying() {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay call that uses it turns auto-play off.
     */
    private static boolean usesAudioCache() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of 0xffffffff means "use the toolbar theme's text colour". If the theme attribute
     * is missing, primaryColor keeps its previous value, which starts as 0xdfffffff.
     */
    private void applyThemeColor(int color) {
        if (color == 0xffffffff) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
                primaryColor = color;    // only fallback color
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary colour defaults to the primary one and is refined only when a toolbar
        // theme exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }

        // Tints the play, pause and stop icons and colours the title and time text; views that are
        // absent from the layout are skipped.
        ImageView img;

        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt;
        txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of 0xffffffff is ignored, but the foreground colour is still applied below.
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(fgColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Maps a RingtoneManager type to its display label and throws for any other value. Callers
     * here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String describeRingtoneType(int type) {
        int msgId;

        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text survives in the instance state and is
        // shown again after recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the index as current, then asks the service to play it. It proceeds only when the
     * adapter has an item at that index and the service is connected; otherwise only the current
     * index changes.
     */
    private void playTrack(int index) {
        Intent  intent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null &&
                audioService != null) {
            // The service gets this list and auto-play off before the play intent, so the
            // TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi rewrite the title
            // from the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind, and the UI refresh then happens
            // in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the service plays a list that matches this activity's list; a null service
     * or playlist gives false.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The stored shuffle preference, else the playlist's or the service's mode.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // The stored name goes through Enum.valueOf, which throws for a name that is not a
        // ShuffleMode constant; setPlaylistMode stores mode.name(), so stored values round-trip.
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                // Default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // Private mode; the same PREFS_NAME file is shared by every screen that uses that name.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Hands the current playlist to the playlist manager through its static slot, and only then
     * starts the SAVE action, so the service finds the list already in place; completion arrives
     * as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent  intent;

        intent = new Intent("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.action.SAVE",
                null, this, Radio250437_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250437_playlist.json");
        Radio250437_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private String  statusText;

    /**
     * The page address compared by hasNewBadHtml. It is volatile, and it is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml; // Used for track info

    /**
     * The info callbacks call this to show the result. The task and the pending track are cleared
     * at once, and the dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The steps run in order: the progress dialog is removed, the text is filled,
                    // the scroll offset is reset, and trackInfoShowing is set before showDialog,
                    // because onPrepareDialog fills the dialog only while that flag is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    Radio250437.this.showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem trackItem, TrackInfo2 info) {
        String statusLine;

        // Rich text is built only for a non-null result that is not the same object as
        // TrackInfo2.empty(); otherwise the dialog shows just the playlist title and description.
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // For example, playlist title "A" and song title "B" give "A", two line
                // separators, then "B", so the song title sits on its own paragraph.
                trackInfoTitle = trackItem.title + sep + sep + info.getSongTitle();
            }
            else {
                trackInfoTitle = trackItem.title;
            }

            String line = "";

            // Any nonzero status counts as online. The four lines after it are formatted from
            // listener counts and bitrate and joined with the platform line separator.
            if (info.status != 0) {
                line += getString(R.string.metadata_status_online);
            }
            else {
                line += getString(R.string.metadata_status_offline);
            }
            line += sep;
            line += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            line += sep;
            line += getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            line += sep;
            line += getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            line += sep;
            line += getString(R.string.metadata_bitrate, info.bitrate);

            statusLine = line;
        }
        else {
            trackInfoTitle = trackItem.title;
            statusLine = "";
        }

        trackInfoShoutcast = statusLine;
        // Artist, album and year are emptied, so onPrepareDialog hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = trackItem.description;
    }

    /**
     * Returns true only for a non-null address that differs from lastBadHtml. For example, with
     * lastBadHtml null, any non-null address gives true; a null address always gives false.
     */
    private boolean hasNewBadHtml(String sourceUrl) {
        boolean newHtml = false;

        if (sourceUrl != null) {
            if (!sourceUrl.equals(lastBadHtml)) {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the path it maps
     * to exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout;

        layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad container each time the delayed ad load runs,
        // as well as once in onCreate.
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the current
     * one and gets the stored shuffle mode with repeat OFF. A not-loaded result triggers an
     * expand, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            boolean startTrack;

            if ("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: the service should take the new list
                // only if it has none or its list matches the activity's old one.
                startTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = retrieveRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio250437_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    // synchPlaylists may also hand the list to the service; the explicit
                    // setPlaylist below then applies only when startTrack is true.
                    synchPlaylists(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is written back through the manager at once.
                    savePlaylist();

                    if (startTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsVideo();
                    usesTimeText();
                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }

                    usesAudioCache();
                }
            }
            else if ("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, the list is rebuilt from the resource
                // arrays through an EXPAND request.
                expandPlaylist();
            }
            else if ("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = retrieveRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio250437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    synchPlaylists(playlist);

                    refreshPlaylistView();

                    if (startTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesAudioCache();
                }
                // The refresh progress is hidden even when no expanded list was available.
                hideRefreshAction();
            }
            else if ("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws if the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch(playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks run in order before SetRingtoneService is started: external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and the device has a
     * phone radio when the ringtone type is requested. Each failure shows its own toast.
     */
    private void setRingtoneFromItem(int index, int type) {
        AudioItem item = null;

        String errorMessage = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream is refused with a message naming the sound type, for example
                    // the alarm label for TYPE_ALARM.
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream,
                                describeRingtoneType(type));

                        Toast.makeText(this,
                                errorMessage,
                                Toast.LENGTH_LONG).
                                show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type; the result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        }
        else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The type argument is a REQUEST_GRANT_PERMISSION_* code that is also used as the permission
     * request code. Both values are saved first, because onRequestPermissionsResult reads the
     * track index from pendingTrackIndex.
     */
    private void requestRingtoneSet(int type, int index) {
        final String permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, permissionType) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says to explain the request, a confirm dialog comes first; OK asks
            // for the permission, and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio250437.this,
                                            new String[] { permissionType },
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Let the system display the permission dialog.
                ActivityCompat.requestPermissions(this,
                        new String[] { permissionType }, type);
            }
        }
        else {
            // Permission was granted previously.
            switch(type) {
            case REQUEST_GRANT_PERMISSION_RINGTONE:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_GRANT_PERMISSION_NOTIFICATION:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_GRANT_PERMISSION_ALARM:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean hasPhone = true;
        int phoneType;

        if (phoneService != null) {
            phoneType = phoneService.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Seeds the playlist manager with an empty builder-made list carrying the path, AUTOMATIC
     * expansion, the stored shuffle mode, repeat OFF and the owner class. The EXPAND request names
     * the four resource arrays and asks for a save afterwards. The refresh progress stays visible
     * until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio250437_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio250437/radio_playlist_886536_340820_250437";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio250437_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250437_track_files);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250437_track_titles);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250437_track_descriptions);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250437_track_types);

        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250437_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the stored JSON list no older than maxAgeMillis; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.action.LOAD",
                null, this, Radio250437_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME",
                "Radio250437_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and repoints it afterwards, scrolls to the stored list
     * position (0 if none), then runs the same auto-play rules as onServiceConnected. Nothing
     * happens without a RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        int lastIndex;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio250437));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            lastIndex = prefs.getInt(KEY_LIST_VIEW_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        boolean isActiveList;

        // When the service is not connected yet, autoPlayTrack and pendingAutoStart are left as
        // they are for onServiceConnected.
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                isActiveList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActiveList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoStart) {
                    // With nothing to auto-play, this returns early; pendingAutoStart is already
                    // false in that case.
                    return;
                }

                isActiveList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActiveList)) {
                    playTrack(0);  // from start
                }
            }

            pendingAutoStart = false;
        }
    }

    /**
     * Runs on pause and before a refresh. It stores the first fully visible row (0 when none is
     * fully visible), the playlist's player state name and its current index, and commit writes
     * synchronously. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        int firstVisibleItemPos;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPos == RecyclerView.NO_POSITION) {
                firstVisibleItemPos = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_VIEW_POSITION, firstVisibleItemPos);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_NOW_PLAYING_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes the new list carry the service's playback position and state, then gives it to the
     * service. Callers assign the new list to the playlist field first, so the identity check
     * below compares the service list with the same list that is being passed in.
     */
    private void synchPlaylists(Playlist newPlaylist) {
        Playlist serviceList;

        if (audioService != null &&
                newPlaylist != null) {
            serviceList = audioService.getPlaylist();  // may be null

            if (serviceList != null) {
                Playlist.ensureInitialized();

                // A service list that is neither the same object nor a match for the new list
                // belongs to other content; the method then returns without replacing it.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the selected track, or use the one currently playing.
                    int savedIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept if its item is the one the service reports
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // by item and then by URI. For example, a saved index of 3 pointing at a
                    // different item leads to a search; if nothing is found, -1 is invalid and the
                    // new list's index stays as it was.
                    if (savedIndex == -1 ||
                            !AudioItem.areSame(
                                    serviceList.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            savedIndex = newPlaylist.indexOf(nowPlaying);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            savedIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();  // sync
            }

            // Reached when there was no service list, or after the sync above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the shuffle mode to both the activity's list and the service's list, stores it by
     * name in PREFS_NAME, and shows the message when it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
            String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Always OFF: a loaded or expanded playlist starts with repeat off.
     */
    private static Playlist.RepeatMode retrieveRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Pushes the repeat mode to the service and the local list and stores it by name. Lists that
     * are loaded or expanded later still start with OFF from retrieveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * Play and pause are shown as alternatives: pause only when playing is true and the service
     * plays this list, otherwise play. The stop button is not touched here.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is forced visible, because the blinker may have stopped while it was hidden.
     */
    private void stopTimeBlinking() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText(timeZeroText);
    }

    /**
     * Collapses the refresh action view and drops any queued request to show it.
     */
    private void hideRefreshAction() {
        MenuItem item;

        item = refreshMenuItem;

        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        refreshProgressPending = false;
    }

    /**
     * Without a menu yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        MenuItem item;

        item = refreshMenuItem;

        if (item != null) {
            MenuItemCompat.expandActionView(item);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;  // wait for menu to be created
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /* Track info refresh. */

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs created in onCreateDialog and filled each time in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The progress dialog cancels the running fetch when dismissed. The info dialog inflates its
     * content into trackInfoView, and both of its exits clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog  progressDialog;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnClickListener clickListener;

        switch(id) {
        case DIALOG_GETTING_TRACK_INFO:
            progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    // Removing the dialog, not just hiding it, makes the next showDialog build a
                    // fresh one and run onPrepareDialog again, which starts a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            };

            progressDialog.setOnCancelListener(cancelListener);
            dialog = progressDialog;
            break;

        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.
                    from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);

            builder.setView(trackInfoView);

            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    trackInfoShowing = false;
                }
            };
            builder.setPositiveButton(android.R.string.ok, clickListener);

            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    trackInfoShowing = false;
                }
            };
            builder.setOnCancelListener(cancelListener);

            dialog = builder.create();

            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the artist, album, year, status and description sections has a heading, a
        // divider and a value. All three are hidden when the value is null or empty; a missing
        // title shows the no-title text instead.
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView valueView;
                View  headingView;
                View  lineView;
                int visibility;
                String value;

                valueView = (TextView) trackInfoView.
                        findViewById(R.id.title_text);

                if (valueView != null) {
                    value = trackInfoTitle;
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.track_has_no_title);
                    }
                    valueView.setText(value);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }

                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }

                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }

                if (valueView != null) {
                    visibility = View.GONE;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;

                        valueView.setText(trackInfoArtist);
                    }

                    valueView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }

                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }

                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }

                if (valueView != null) {
                    visibility = View.GONE;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;

                        valueView.setText(trackInfoAlbum);
                    }

                    valueView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }

                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }

                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }

                if (valueView != null) {
                    visibility = View.GONE;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;

                        valueView.setText(trackInfoYear);
                    }

                    valueView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }

                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }

                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }

                if (valueView != null) {
                    visibility = View.GONE;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;

                        valueView.setText(trackInfoShoutcast);
                    }

                    valueView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }

                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }

                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }

                if (valueView != null) {
                    visibility = View.GONE;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;

                        valueView.setText(trackInfoDescription);

                        // The restore of the saved scroll offset is posted so it runs after the
                        // new text is laid out; scrolling before layout would have no content
                        // height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                            });
                        }
                    }

                    valueView.setVisibility(visibility);
                }

            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the track set just before showDialog. Live streams use
            // StreamInfoTask, packaged assets use AssetInfoTask, and anything else uses
            // ShoutcastInfoTask; each reports back through a listener that ends in showTrackInfo.
            final AudioItem track = pendingTrack;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Query the stream only if its page wasn't found bad before.
                    if (hasNewBadHtml(track.uri)) {
                        pendingTrack = track;

                        StreamInfoTask infoTask = new StreamInfoTask(new Radio250437StreamListener(this, track));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { track.uri });
                    }
                    else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrack = track;

                    TrackInfoCallback listener = new Radio250437TrackInfoCallback(this, track);

                    boolean isLocalPath = track.isAsset();
                    if (isLocalPath) {
                        // Local path; use asset manager.
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;

                        try {
                            String path = track.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder prefixes the asset name. For example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null &&
                                    !"".equals(folder)) {
                                path = folder + "/" + track.uri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch(IOException ioex) {
                            ioex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            // Posted so the info dialog is not shown while this dialog is still
                            // being prepared.
                            if (handler != null) {
                                handler.post(new Radio250437ResetRunnable(this, track));
                            }
                        }
                    }
                    else {
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = infoTask;

                        infoTask.execute(new String[] { track.uri });
                    }
                }
            }
            else {
                // With no pending track, a toast runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio250437ToastRunnable(this));
                }
            }
        }
    }

    /* Menu management. */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar or removed. The refresh item survives only
        // when refreshActionNeeded is set, and a queued progress request is replayed now that the
        // item exists. refreshMenuItem is reset on each inflation so an old item is never used.
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Share menu item.
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        refreshMenuItem = null;
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch(itemId) {
        case R.id.share: {
            // The share text comes from the service's now-playing text plus the track URI when the
            // service has a track. Otherwise it comes from the playlist's current item. If both
            // are empty, it names the theme colour.
            String activeText = "";
            AudioItem track;

            if (audioService != null &&
                    audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                // The placeholder no-track title is not shared.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    activeText = getString(R.string.listening_to, title);
                }

                track = audioService.getCurrentItem();
                if (track != null && track.hasUrl()) {
                    if (activeText.length() > 0) {
                        activeText += " ";
                    }

                    activeText += track.uri;
                }
            }
            else {
                if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    track = playlist.getCurrentItem();
                    activeText = describeTrack(track);
                }
            }

            // Default text for sharing in case no item is playing.
            if (activeText.length() == 0) {
                activeText = getString(R.string.listening_to,
                            ColorUtil.getName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, activeText);
            startActivity(shareIntent);
            break;
        }

        case R.id.refresh:
            // The list position is saved before the list is rebuilt, so it can be restored when
            // the expanded list arrives.
            savePlaybackState();

            expandPlaylist();

            getRadioEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.shuffle_mode_off:
            // The shuffle cases mark the item unhandled on purpose, so the superclass also sees
            // the selection after the mode is stored.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat changes apply only with a playlist; without one the superclass gets the item.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        if (!handled) {
            return false;
        }
        else {
            return true;
        }
    }

    /* Context menu for audio tracks. */

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_LOCAL = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Every track entry is added with the action as its group id and the track index as its item
     * id; an item id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;

        switch(groupId) {
        case CONTEXT_MENU_SHOW_TRACK_INFO:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // Setting pendingTrack before showDialog matters, because onPrepareDialog
                    // reads it to choose and start the fetch.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case CONTEXT_MENU_RINGTONE:
            // Each sound type needs the system write-settings grant first; the storage permission
            // is then checked in requestRingtoneSet. The allow flags are all false as declared, so
            // these branches run only if they are changed.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestRingtoneSet(REQUEST_GRANT_PERMISSION_RINGTONE, itemId);
                } else {
                    showWriteSettingsDialog(REQUEST_GRANT_PERMISSION_RINGTONE, itemId);
                }
            }
            break;

        case CONTEXT_MENU_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtoneSet(REQUEST_GRANT_PERMISSION_NOTIFICATION, itemId);
                } else {
                    showWriteSettingsDialog(REQUEST_GRANT_PERMISSION_NOTIFICATION, itemId);
                }
            }
            break;

        case CONTEXT_MENU_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestRingtoneSet(REQUEST_GRANT_PERMISSION_ALARM, itemId);
                } else {
                    showWriteSettingsDialog(REQUEST_GRANT_PERMISSION_ALARM, itemId);
                }
            }
            break;

        case CONTEXT_MENU_SHARE:
            if (shareAllowed) {
                int errorStringId;
                String activeText;
                Intent shareIntent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        activeText = describeTrack(audioItem);

                        if (activeText.length() == 0) {
                            activeText = getString(R.string.listening_to,
                                    ColorUtil.getName(this, themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, activeText);
                    }
                    else {
                        errorStringId = R.string.error_could_not_get_selected_item;

                        Toast.makeText(this,
                                errorStringId,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    errorStringId = R.string.error_no_playlist;

                    Toast.makeText(this,
                            errorStringId,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);

                // Only downloadable items that are not live streams qualify. A play intent for
                // this track is wrapped in a PendingIntent, and the cache service fires it when
                // the download finishes.
                if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {    /* not live streams */
                    // Each PendingIntent gets a fresh request code from IdGenerator, so a new one
                    // does not replace an earlier one built from an otherwise equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentList = playlist;
                    String trackTitle = audioItem.title;

                    intent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", itemId);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);

                    if (currentList != null) {
                        intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", currentList.id);
                    }
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio250437_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        intent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", trackTitle);
                    }

                    // A second PendingIntent, which loads the saved JSON list through the playlist
                    // manager, travels inside the play intent.
                    Intent passIntent = Radio250437_PlaylistManager.
                            createLoadIntent(this, "Radio250437_playlist.json");
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), passIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (pendingIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A connected cache service is called directly; otherwise the cache service is
                    // started with a DOWNLOAD intent carrying the URI and the auto-play
                    // PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri,
                                false, true, pendingIntent);
                    }
                    else {
                        // Start the cache service; it plays the track when the download is done.
                        intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    getRadioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case CONTEXT_MENU_DOWNLOAD:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);

                if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                    // A download without auto-play goes to the queue of a connected cache service,
                    // or to a started one with AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            break;

        case CONTEXT_MENU_CANCEL_DOWNLOAD:
            // Cancelling is possible only while the cache service is connected; otherwise nothing
            // happens.
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_PLAY_LOCAL:
            playTrack(itemId);

            getRadioEventName();
            getActivityTitleForAnalytics();
            break;

        case CONTEXT_MENU_PAUSE:
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            if (audioService != null && playlist != null &&
                    (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))) {

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case CONTEXT_MENU_STOP:
            if (audioService != null && playlist != null &&
                    (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))) {

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case CONTEXT_MENU_RESET:
            // If the row is the one playing, playback is stopped and its cached progress reset to
            // 0. Otherwise only the cached progress is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case CONTEXT_MENU_DELETE:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // A connected cache service deletes the cached file directly; otherwise a
                    // DELETE intent starts the service to do it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adds the URI if the item has
     * one, then wraps it in the listening-to string. For example, title T, artist A, year Y and
     * URI U give "T (A, Y) U". Without a title, the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String activeText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null &&
                        artist.length() > 0);
                boolean hasAlbum  = (album != null &&
                        album.length() > 0);
                boolean hasYear   = (year != null &&
                        year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";

                    if (hasArtist) {
                        metadata += artist;

                        if (hasAlbum) {
                            metadata += ", " + album;
                        }

                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        metadata += album;

                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else  {
                        // hasYear
                        metadata += year;
                    }

                    title = metadata + ")";
                }

                if (item.hasUrl()) {
                    activeText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    activeText = title;
                }
            }
            else {
                // Without a title, show the web address if there is one.
                if (item.uri != null && item.uri.length() > 0) {
                    activeText = item.uri;
                }
            }
        }

        activeText = getString(R.string.listening_to, activeText);

        return activeText;
    }

    /**
     * The first argument is the REQUEST_GRANT_PERMISSION_* code, not a string id. OK opens the
     * system write-settings screen for this package and keeps the pending request for
     * onActivityResult; any other choice clears it.
     */
    private void showWriteSettingsDialog(final int messageId, final int itemId) {
        pendingPermissionType = messageId;
        pendingTrackIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                            return;  // don't reset state when returning
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Back from the settings screen: if writing is now allowed, the same request resumes with the
     * storage permission check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each granted ringtone code sets the sound for the stored track index; a denial does nothing.
     * The pending request is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_GRANT_PERMISSION_RINGTONE: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }

        break;

        case REQUEST_GRANT_PERMISSION_NOTIFICATION: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }

        break;

        case REQUEST_GRANT_PERMISSION_ALARM: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }

        break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only while the service plays this activity's list. It shows the now-playing title when
     * the title view was reset, the current time, and the play or pause button, and it starts the
     * one-second updater while playing.
     */
    private void updatePlaybackUi() {
        // Show the current track's title and time if this playlist is playing.
        if (audioService != null &&
                isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();
                if (trackPosition != -1) {
                    setTimeText(TimeFormatter.format(trackPosition));
                }
                else {
                    // No current track: the time is shown as 0:00 and the updater is not started.
                    setTimeText(timeZeroText);
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Set time to 0 without starting the timer.
                setTimeText(timeZeroText);
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shown whenever the service has no position or playback resets.
     */
    private static final String timeZeroText = "0:00";

    private static String getRadioEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Sets up, in order: the control bar from its stub, the button listeners, the list, the
     * restored state, the auto-play decision, the playlist source, the volume stream, the ad
     * banner, the rotation and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250437_activity_title);

        ViewStub stub;

        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own XML instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not alter its own size, so adapter updates
        // skip a relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == 0xffffffff) {
            themeColor = ColorUtil.getAccentColor(this);
        }

        // True if track info is shown or being fetched.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = trackInfoPending;
            lastBadHtml =
                    savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            // A saved pending track means a fetch was running when the state was saved; it counts
            // as pending so the playlist load below uses a maximum age of 0.
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY);

            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);

            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);

            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_KEY);

            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);

            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText =
                    savedInstanceState.getString(STATUS_TEXT_KEY);

            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending =
                    savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            refreshActionNeeded =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;

        Intent starter = getIntent();
        if (starter != null) {
            // The auto-play extra is honoured only on first creation, so a rotation does not
            // replay it.
            autoPlayTrack = savedInstanceState == null
                    ? starter.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;

            fromNotification = starter.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState == null && !fromNotification) {
            // Start playing once the service is bound.
            pendingAutoStart = true;
        }
        else {
            pendingAutoStart = false;
        }

        // With no manager job running, an expandable list is loaded from storage, and the refresh
        // item is kept. A fixed list is built straight from the four resource arrays.
        if (!Radio250437_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.
                    isExpandable(this,
                            R.array.Radio250437_track_types,
                            R.array.Radio250437_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The maximum age is 86400000 ms (24 × 60 × 60 × 1000, one day) normally, and 0
                // when the track info dialog is showing or its fetch is pending.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ?
                        86400000L :   // one day
                        0L);
            }
            else {
                /* Build the playlist from the resources. */

                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path = "Radio250437/radio_playlist_886536_340820_250437";

                builder = builder.addTracks(this,
                        R.array.Radio250437_track_files,
                        R.array.Radio250437_track_titles,
                        R.array.Radio250437_track_descriptions,
                                R.array.Radio250437_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Creates the adapter and may start auto-play if the service is already connected.
                refreshPlaylistView();  // sets adapter
            }
        }
        else {
            // Job is running.
            if (savedInstanceState == null) {
                // While a manager job runs, the expandable flag is worked out only on first
                // creation; after recreation it comes from the saved state. The job's broadcast
                // later delivers the list.
                playlistExpandable = Playlist.
                        isExpandable(this,
                                R.array.Radio250437_track_types,
                                R.array.Radio250437_track_files);

                refreshActionNeeded = playlistExpandable;
            }

            if (Radio250437_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // Starts from the toolbar theme's text colour; onToolbarSwatchReady may replace it later.
        applyThemeColor(0xffffffff);
    }

    @Override
    protected void setContentView() {
        int layoutId;

        layoutId = R.layout.audio_main;

        setContentView(layoutId);
    }

    /**
     * Checks, in the background, that cache records for this playlist agree with files on disk and
     * with what the service is playing. The activity field must be set before execute. It returns
     * true when any record changed, and the adapter is then redrawn on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio250437 activity;

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object ... params) {
            Playlist currentList = activity.playlist;
            boolean result = false;
            int count;

            if (currentList != null &&
                    activity.audioCacheService != null) {
                // Both readings are taken once per run; the loop does not see later network or
                // storage changes.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean connected = NetworkState.isDownloadAllowed();

                String filename;
                AudioItem item;

                if (activity.audioService != null) {
                    boolean playingSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item. playingSame is false then, so the
                    // block that sets live states does not run.
                    AudioItem activeItem = playingSame ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count &&
                            !isCancelled(); i++) {

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        filename = item.uri;

                        boolean activeSame = item.isSameAs(activeItem);

                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(filename);

                            // A record marked downloaded whose file is missing or unreadable loses
                            // the mark. A record whose state is DOWNLOADED but not marked is
                            // marked if the file exists, and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    // Cannot play local file or path seems wrong.
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued record is queued again only while downloads are allowed and
                            // the item is downloadable and not a live stream. A record left in
                            // PLAYING or STREAMING that is not the active item is set to STOPPED.
                            if (connected &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingSame || !activeSame)) {
                                activity.audioCacheService.setStatus(filename,
                                        CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The active item's record follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (playingSame && activeSame) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(filename,
                                        CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else  {
                    // Not playing anything, just verify cache file paths.
                    count = activity.playlist.size();

                    // With no audio service, only the file checks above are done for tracked
                    // items, and untracked ones are skipped.
                    for (int i = 0; i < count &&
                            !isCancelled(); i++) {

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        filename = item.uri;

                        if (!activity.audioCacheService.isTracked(filename)) {
                            continue;  // nothing to do
                        }

                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(filename);
                        if (cacheItem.downloaded) {
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(filename, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(filename, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                            }
                        }
                        result = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(result);
        }
    }

    @Override
    protected void onDestroy() {
        // Any running info fetch is cancelled so its callback does not reach this destroyed
        // screen; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and the playlist state every time the screen leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the ad is refreshed and the manager's status is read.
        // EXPANDED triggers a new expand, and SAVED triggers a load no older than one day.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Radio250437_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the superclass builds the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A pending fetch is saved so onCreate can treat track info as pending.
        if (pendingTrack != null) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }

        state.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field's earlier value is kept in memory but not written.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);

        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);

        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);

        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);

        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);

        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        state.putBoolean(REFRESH_ACTION_KEY, refreshProgressPending);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, refreshActionNeeded);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3 unless a bind is already in place or under
        // way. The connection callback then reconciles the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver.

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fennenix.colinde.craciun.Radio250437.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio250437_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookups fetch them again. A null title view
        // also makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play sends this list to the service and starts its current index (0 without a list).
     * Previous and next go to the service while it plays this list; otherwise they move the local
     * selection and redraw the rows. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        int id;
        Intent intent;

        if (v != null) {
            id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);

                    startService(intent);

                    getRadioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist, the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }

    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;  // nothing to do
        }

        playTrack(index);

        getRadioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. The track index becomes the item id and the
        // action becomes the group id, which onContextItemSelected decodes. With the flags as
        // declared, only track info and share are added.
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same condition setRingtoneFromItem
            // checks again.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this activity's list, then
     * updates the title, time, buttons and blink state from it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;      // ignore event
            }

            if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                // While preparing, the time is reset to 0:00 and the pause button is shown.
                // Playing refreshes the whole playback UI, and paused shows play and starts the
                // blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updateControls(true);
                    stopTimeBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText(timeZeroText);
                    break;
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopTimeBlinking();

                    // On stop, the title is blanked unless it already shows the no-track text.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                case Playing:
                    showsVideo();
                    usesTimeText();
                    updatePlaybackUi();
                    updateControls(true);
                    stopTimeBlinking();
                    break;
                case Paused:
                    updateControls(false);
                    startTimeBlinking();
                    break;
                default:
                    break;
                }

                // Refresh the list view to show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;

                    position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    usesTimeText();
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlaying();
                String newTitle = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. If the service is stopped and the title
                // shows something other than that label, the new text is replaced by an empty
                // title.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))  {
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            }
            else if ("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves it
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

}
