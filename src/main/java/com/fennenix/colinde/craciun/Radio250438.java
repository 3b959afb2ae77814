/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. It talks to the service in two ways: direct calls on the bound instance, and
 * start-service intents that carry its play, pause, stop, previous and next actions. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio250438_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver copies service state broadcasts into the control
 * bar. Row context menus offer track info through managed dialogs 3 then 2, ringtone setting
 * behind two permission steps, sharing, and cache actions. onStart binds and registers receivers,
 * and onStop undoes this.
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
 * The activity registers itself as the click listener for the control buttons, and the
 * PlaylistAdapter calls back into it for row taps and row context menus, so every user action on
 * the list ends up in one of this class's handlers.
 */
public class Radio250438
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager service. In that case the list arrives later by broadcast, onRestart
     * reloads or re-expands it, and onStop saves it. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of the service
     * connection or refreshPlaylistAdapter first has both a playlist and a bound service consumes
     * it, so track 0 is started at most once.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action item from the options menu, or null when the menu does not exist yet or
     * has no refresh item; updateRefreshProgress and stopRefreshProgress expand or collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while refreshMenuItem was still null.
     * onCreateOptionsMenu then shows the progress late, and onSaveInstanceState carries the flag
     * over to a recreated activity.
     */
    private boolean refreshProgressFlag;
    /**
     * Also decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefresh;  // True when playlist can be refreshed
    /**
     * The info fetch now running for dialog 3. It is cancelled when that dialog is cancelled or
     * the activity is destroyed, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog(3) reads it, and it is parcelled into
     * the instance state so a fetch cut off by recreation starts again.
     */
    AudioItem pendingTrackInfo;
    boolean showingTrackInfo;  // Whether the "Track Info" message should be shown
    String trackInfoTitle;  // Displayed track title (including ShoutCast meta-data)
    String trackInfoArtist;  // Track artist
    String trackInfoAlbum;  // Track album
    String trackInfoYear;  // Track's recording year
    private View trackInfoView;  // Displays the "Track Info" message
    String trackInfoShoutcast;  // Live stream meta-data
    String trackInfoDescription;  // Track description
    int trackInfoScrollY;  // Track Info scroll position
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheTask;
    private CacheSyncTask syncTask;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * A stream URI that isNewHtml compares against: when a live stream's URI equals it, no stream
     * fetch starts and empty info is shown instead. It is saved and restored with the instance
     * state.
     */
    volatile String lastBad7Html;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors overwrites it with the toolbar theme's text color or
     * the swatch color it receives.
     */
    private int themeTextColor = -536870913;
    private int accentColor = -536870913;
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate replaces it with the accent color, and share text uses its
     * color name as a fallback.
     */
    int themeColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm, kept while the permission
     * dialogs, the system settings screen and the result callbacks run. -1 means nothing is
     * pending, and every outcome resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Row position that goes with permissionRequestCode; -1 means none. onActivityResult needs
     * both values to be set before it goes on to the storage permission step.
     */
    private int permissionTrackIndex = -1;
    private boolean retainingInstance;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect. Many paths check it, or
     * audioService, before they talk to the service directly.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop after unbinding, so onStart and
     * playTrack do not bind a second time while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Toggled on each blink; its value picks the time label's next visibility.
     */
    private boolean timeBlinkState = false;
    /**
     * Created when the activity object is made, on the main thread, so runnables posted to it can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Row index taken from the launch intent's "AutoPlayTrack" extra on a fresh start only; -1
     * means none. It takes precedence over autoPlayPending and is cleared once it has been used.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * On connect, adopts or seeds the service's playlist and runs any pending autoplay; on
     * disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; the null checks on audioService below
            // cover a reference that is already empty.
            Radio250438.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio250438.this.serviceBound = true;
            // Brings the title, time and buttons up to date at once, because state broadcasts sent
            // before the binding are not replayed here.
            Radio250438.this.refreshPlaybackUi();
            // When the service is paused on this list, the time label starts blinking, just as a
            // Paused broadcast would make it.
            if (Radio250438.this.audioService != null && Radio250438.this.isPlaylistPlaying() && Radio250438.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio250438.this.blinkHelper != null) {
                    Radio250438.this.blinkHelper.start();
                }
            }
            // While the expandable playlist is still loading, playlist is null. The rest of the
            // work, autoplay included, is then done by refreshPlaylistAdapter once
            // PlaylistManagerReceiver delivers the list.
            if (Radio250438.this.playlist == null || Radio250438.this.audioService == null) {
                return;
            }
            // A service with an empty list is given this activity's list. A service already
            // holding a matching list keeps its own instance, which the activity and adapter then
            // adopt so that both read the same current index and state.
            Playlist playlist = Radio250438.this.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                Radio250438.this.audioService.setPlaylist(Radio250438.this.playlist);
                Radio250438.this.audioService.playerType = 3;
                Radio250438.this.audioService.setAutoPlay(false);
            } else if (Radio250438.this.playlist.matches(playlist)) {
                Radio250438.this.playlist = playlist;
                Radio250438.this.audioService.playerType = 3;
                Radio250438.this.audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) Radio250438.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // An explicit track from the launching intent wins over the generic autoplay of track
            // 0; both flags are cleared so the track starts only once. Either plays only when it
            // cuts into no other audio.
            boolean canStart = Radio250438.this.audioService.isStopped() || Radio250438.this.audioService.isPaused()
                    && !Radio250438.this.playlist.matches(Radio250438.this.audioService.getPlaylist());
            // Because && binds tighter than ||, canStart means stopped, or paused on another list.
            // For example, a service paused on this same list gives false, so the user's paused
            // position is not replaced by the autoplay track.
            if (Radio250438.this.pendingAutoPlayTrack >= 0) {
                if (canStart) {
                    Radio250438.this.playTrack(Radio250438.this.pendingAutoPlayTrack);
                }
                Radio250438.this.pendingAutoPlayTrack = -1;
                Radio250438.this.autoPlayPending = false;
            } else if (Radio250438.this.autoPlayPending) {
                if (canStart) {
                    Radio250438.this.playTrack(0);
                }
                Radio250438.this.autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio250438.this.serviceBound = false;
        }
    };
    /**
     * On connect it points the cache service at the shared cache file and then merges the
     * activity-specific file into it. Switching comes first so the merge targets the shared file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Radio250438.this.audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            Radio250438.this.cacheBound = true;
            Radio250438.this.audioCacheService.switchCache("audio_cache.dat");
            Radio250438.this.audioCacheService.mergeAndDelete("Radio250438_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio250438.this.cacheBound = false;
            // A disconnect also drops the cache listener, so it is not reused with a dead service.
            Radio250438.this.cacheTask = null;
        }
    };
    /**
     * Each run flips the time label between visible and invisible. The Paused state starts it, and
     * Playing, Preparing and Stopped stop it and make the label visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // INVISIBLE keeps the layout space, so the row does not shift on each blink.
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                Radio250438.this.timeBlinkState = !Radio250438.this.timeBlinkState;
            }
        }
    });
    /**
     * Shows the service position and then reposts itself one second later, but only while the
     * service reports playing, so the loop ends by itself after a pause or stop. A position of -1
     * is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            boolean playing = false;
            // With a seek bar, the loop moves the bar and the label and reposts through the bar.
            // Without one, it updates the label alone and reposts through the label view.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    Radio250438.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Radio250438.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    playing = true;
                }
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    Radio250438.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio250438.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    playing = true;
                }
                if (playing) {
                    timeCurrentView.postDelayed(Radio250438.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own preferences that savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved setting is read first; without one, the playlist or service mode is used.
        SharedPreferences preferences = this.getPrefs();
        String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant, so the preference must only ever hold names written by setPlaylistMode.
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // SEQUENTIAL is reached only when there is no saved value, no playlist and no bound
            // service.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, and the playlist's state and current index, to the
     * activity's private preferences. refreshPlaylistAdapter later reads listIndex back to restore
     * the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no row fully visible, the list falls back to position 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once on the calling thread, so the saved index is in place
                    // before a refresh or pause goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that matches this one, whatever the play state. Broadcast
     * handling and button updates depend on it, so events about another screen's list are ignored
     * here.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    private boolean hasPhoneService() {
        // "phone" is the TELEPHONY_SERVICE name. The result hides the ringtone menu entry and
        // blocks ringtone type 1 on devices without a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager still counts as having phone service.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh action view if the menu item exists and clears the flag; otherwise it
     * sets refreshProgressFlag to true so onCreateOptionsMenu can apply it. For example, a call
     * made in onCreate, before any menu exists, leaves the flag true.
     */
    private void updateRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            pending = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshProgressFlag = pending;
    }

    /**
     * Collapses the action view if present and always clears the deferred flag, so a later menu
     * creation does not bring back a finished progress state.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressFlag = false;
    }

    /**
     * Does nothing unless the service is bound and holds this list. With a current track it sets
     * the time and starts the one-second progress loop while playing; the play and pause buttons
     * are then brought into line with the service.
     */
    private void refreshPlaybackUi() {
        int position;
        if (audioService == null) {
            return;
        }
        if (!this.isPlaylistPlaying()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is written only when trackTitleView is null. playTrack and onStop clear
            // that field for this reason, so the next refresh shows the service's now-playing
            // text.
            if (trackTitleView == null) {
                this.setTrackTitle(audioService.getNowPlayingText());
            }
            position = audioService.getPosition();
            this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            this.setCurrentTimeText("0:00");
        }
        this.updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The intent carries only the target file name, so the playlist itself is handed over through
     * the manager's static current-playlist slot before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.action.SAVE", null, this, Radio250438_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250438_playlist.json");
        Radio250438_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored. The
     * analytics calls build their strings, but the results are not used.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio250438.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id to name the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and its item id to carry the row position, which onContextItemSelected reads
     * back. Invalid positions get an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the per-screen switch and a phone radio; the other sound types
            // need only their switches.
            if (ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio250438_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The "material" argument is passed through to the shared helper, which decides whether the
     * parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager service to load the saved JSON playlist and forwards the age limit, in
     * milliseconds, for it to apply. The outcome comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion. For example, 86400000 is 24 × 60 × 60 ×
     * 1000, one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.action.LOAD", null, this, Radio250438_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250438_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main-thread
     * handler, so this can be called from a fetch callback on any thread. It fills the trackInfo
     * fields that onPrepareDialog(2) reads.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable(){

            @Override
            public final void run() {
                // The progress dialog is removed rather than dismissed, so a new one is built the
                // next time info is requested.
                Radio250438.this.removeDialog(3);
                String shoutcastInfo = "";
                // Comparing against TrackInfo2.empty() by identity treats only the shared empty
                // instance as "no info".
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        // For example, a title "Station" with song "Song" gives "Station", two
                        // line separators, then "Song"; with an empty song title only "Station"
                        // remains.
                        trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Builds one line each for online or offline, listeners, peak, maximum and
                    // bitrate. A nonzero status counts as online.
                    shoutcastInfo = Radio250438.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Radio250438.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + Radio250438.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + Radio250438.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + Radio250438.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                // This result has no artist, album or year, so those fields are blanked.
                // onPrepareDialog hides every section whose text is empty.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // A new result starts at the top; only a restored dialog scrolls back to a saved
                // position.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The managed dialog is created once by onCreateDialog, while onPrepareDialog
                // refreshes its views from the fields set above every time it is shown.
                Radio250438.this.showDialog(2);
                Radio250438.this.isNewHtml(audioItem.uri);
            }
        });
    }

    /**
     * Updates the activity's list and the service's list, which can be different objects, and
     * stores the mode name so later builds and loads pick it up. shuffleMode must not be null,
     * because name() is called on it. A toast appears only for a non-empty message, so the menu
     * path stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its setter and the value
     * is stored under REPEAT_MODE. repeatMode must not be null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by other means goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service holds this list; otherwise play shows.
     * The buttons are looked up lazily, so this works before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are mutually exclusive.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the path the service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL always gives false. Any other URL gives true unless it equals lastBad7Html.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBad7Html)) {
            return true;
        }
        return false;
    }

    /**
     * Second permission step: storage. If storage is already granted, the request code maps to a
     * ringtone type (1→1, 2→2, 3→4) and the pending request is cleared. If not, a rationale dialog
     * or a direct request follows, and onRequestPermissionsResult finishes the job with the same
     * codes.
     */
    private void saveWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Every other button clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read when the button is pressed, so the system
                                // request uses the code stored at the start of this call.
                                ActivityCompat.requestPermissions(Radio250438.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }
            // The system callback receives this same code, which is what
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code 3 (alarm) becomes type 4; getRingtoneTypeName accepts only 1, 2 and 4, so
        // any other type would throw there.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setTrackAsRingtone(position, 1);
                break;
            }
            case 2: {
                this.setTrackAsRingtone(position, 2);
                break;
            }
            case 3: {
                this.setTrackAsRingtone(position, 4);
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position holds an item,
     * the item is not a live stream, and ringtone type 1 needs a phone radio. Each failure shows a
     * long toast and stops. Otherwise SetRingtoneService gets the item, the folder and the type.
     */
    private void setTrackAsRingtone(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String message = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            String message = this.getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1, ringtone, needs phone service; notification and alarm sounds go ahead on
        // devices without one.
        if (!this.hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * First permission step: explains the need and, on OK, opens the system write-settings screen
     * for this package with request code 50. onActivityResult continues from there; a cancel or
     * negative answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Below API 23 no runtime check exists for this setting, so the method returns true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Null or empty messages are dropped. Reusing one Toast means quick repeated taps show only
     * the latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() != 0) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means: derive it from the toolbar theme attribute, and leave the old color
     * if the attribute is missing. The accent color falls back to the text color. The control
     * icons are tinted with SRC_IN, so their shapes stay and only their color changes.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeAttr));
                this.themeTextColor = textColor;
            }
        } else {
            this.themeTextColor = textColor;
        }
        // The accent color starts as the text color and is replaced only when the toolbar theme
        // attribute resolves.
        this.accentColor = this.themeTextColor;
        int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeAttr), this.themeTextColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeTextColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeTextColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time label, so callers need
     * no null checks.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView == null) {
            return;
        }
        timeCurrentView.setText(time);
    }

    /**
     * Marks the row as current even if the later checks return early. recyclerView must already be
     * set, which onCreate does. The item comes from the adapter, the service gets this list, and a
     * PLAY intent carries the row index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // Action and class both come from the bound service instance, so the intent reaches the
        // same service it describes.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Clearing the cached title view makes the next refreshPlaybackUi write the new
        // now-playing text.
        trackTitleView = null;
        // When not yet bound, binding with the same intent lets onServiceConnected refresh the UI;
        // when bound, the refresh happens at once.
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.refreshPlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view is missing: it is saved in the instance state and
     * compared with the "no track" text by the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView == null) {
            return;
        }
        trackTitleView.setText(title);
    }

    /**
     * Accepts only the type values 1, 2 and 4 used by setTrackAsRingtone and throws
     * IllegalArgumentException for anything else, such as the request code 3.
     */
    private String getRingtoneTypeName(int type) {
            switch (type) {
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
                case 1: {
                    return this.getString(R.string.ringtone);
                }
                case 2: {
                    return this.getString(R.string.notification_sound);
                }
                case 4: {
                return this.getString(R.string.alarm_sound);
                }
            }
    }

    /**
     * Always returns "radio_event", the lower-cased type name with a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request 50 is the return from the write-settings screen. If writing is now allowed and a
     * request with a row is pending, the storage permission step follows; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (permissionTrackIndex != -1) {
                        this.saveWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resumes the playlist's current index, or index 0 without a playlist. Pause and stop
     * just send actions. Previous and next go through the service when it holds this list;
     * otherwise they only move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
            this.startService(intent);
            Radio250438.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            this.startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(intent);
        } else if (id == R.id.prev) {
            // isPlaylistPlaying returns true only with a bound service, so audioService is
            // non-null inside these branches.
            if (this.isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles against the effective mode, with the saved preference read first, and not
            // only against the playlist field.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode, or
            // from OFF when there is no playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The item id is the row position set by the context menu builder, and -1 marks entries not
     * built there. The group id picks the action. A case that breaks out of the switch still
     * returns true at the end, so the item counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Stores the item and shows progress dialog 3; onPrepareDialog(3) then starts the fetch
        // that suits the item's type.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfo = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (!this.ringtoneAllowed) break;
                // Write-settings permission comes first. If it is granted the storage step runs
                // now; if not, the settings screen comes first and onActivityResult resumes with
                // the same code and row.
                if (this.canWriteSettings()) {
                    this.saveWithPermission(1, position);
                    return true;
                }
                this.requestWriteSettingsPermission(1, position);
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) break;
                if (this.canWriteSettings()) {
                    this.saveWithPermission(2, position);
                    return true;
                }
                this.requestWriteSettingsPermission(2, position);
                return true;
            }
            case 3: {
                if (!this.alarmAllowed) break;
                if (this.canWriteSettings()) {
                    this.saveWithPermission(3, position);
                    return true;
                }
                this.requestWriteSettingsPermission(3, position);
                return true;
            }
            case 4: {
                if (!this.shareAllowed) break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningText = this.getListeningText(audioItem);
                        // When the composed listening text is empty, a "listening to" line built
                        // from the theme color's name is shared instead.
                        String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, ColorUtil.getName(this, this.themeColor)) : listeningText;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent == null) break;
                this.startActivity(shareIntent);
                return true;
            }
            // Downloads the track and then plays it. The PLAY intent is wrapped in a PendingIntent
            // for the cache service to fire after the download, together with a second
            // PendingIntent that reloads the saved playlist. IdGenerator gives each PendingIntent
            // its own request code, so they do not match an existing one.
            case 11: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", position);
                intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX", Radio250438_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
                }
                Intent loadIntent = Radio250438_PlaylistManager.createLoadIntent(this, "Radio250438_playlist.json");
                intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent on the
                // application context starts the service with the same URI and autoplay intent.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Radio250438.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Queues a download without autoplay, either directly on the bound cache service or by
            // a DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancelling needs a bound cache service; without one the case breaks and nothing
            // happens.
            case 13: {
                if (playlist == null || audioCacheService == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(position);
                Radio250438.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pausing applies only to the row that is current in a service holding this list; any
            // other row breaks out with no action.
            case 16: {
                boolean isCurrentTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (!isCurrentTrack) break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
                return true;
            }
            case 17: {
                boolean isCurrentTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (!isCurrentTrack) break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Resets the saved play position to 0. For the current track, playback also stops
            // first. Rows redraw only when something changed and an adapter exists.
            case 18: {
                if (audioService == null || playlist == null) break;
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Removes the cached file for the row, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved fields, and decides on autoplay from the
     * launch intent. Then it either loads or expands the playlist through the manager service, or
     * builds it at once from resources, before setting the volume stream, ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio250438_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep their own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, because it is used below without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtil.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when track info was showing or being fetched, which
            // turns off the cached-load age limit below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            refreshProgressFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The autoplay row is read only on a fresh start, so a rotation or other recreation
            // does not start the track again.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent; the result comes
        // later as a broadcast to PlaylistManagerReceiver, which onStart registers.
        if (!Radio250438_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250438_track_types, R.array.Radio250438_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A normal start accepts a saved list up to 24 hours old (86400000 ms); restoring
                // track info passes 0, and the age limit is left to the manager to apply.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A list that is not expandable is built at once from the resource arrays and
                // shown, which also runs any pending autoplay once the service is bound.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio250438/radio_playlist_886536_340820_250438";
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio250438_track_files, R.array.Radio250438_track_titles, R.array.Radio250438_track_descriptions, R.array.Radio250438_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A chained assignment: on a fresh start both flags take the expandability result,
                // while after recreation the restored values are kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250438_track_types, R.array.Radio250438_track_files);
            }
            if (Radio250438_PlaylistManager.isExpanding(this)) {
                this.updateRefreshProgress();
            }
        }
        // The hardware keys change media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is recorded once here.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress shown while
     * info is fetched, and cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops a later recreation from bringing the dismissed
                        // dialog back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling only closes the dialog, and the
                        // removeDialog call is skipped.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            Radio250438.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps the share item always shown when allowed. Refresh stays only when needRefresh is set,
     * and progress that was asked for before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressFlag) {
                this.updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Any other item, the shuffle items included, is also passed
     * to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Always shows the "no current track" toast, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position before the expansion lets refreshPlaylistAdapter
                // scroll back to it when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio250438.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String message = "";
                // With a current service track, the message is the now-playing text (unless it is
                // the "no track" text) followed by the item's URI. For example, text "A" and URI
                // "u" give the listening-to line for "A", a space, then "u". Without one, the
                // local current item is described.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = this.getListeningText(playlist.getCurrentItem());
                }
                String shareText = message.length() == 0 ? this.getString(R.string.listening_to, ColorUtil.getName(this, this.themeColor)) : message;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The mode is changed and saved without a toast.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) return true;
        if (!super.onOptionsItemSelected(menuItem)) return false;
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of five sections (artist, album, year, stream info, description) is shown
     * with its text or hidden when empty, heading and divider included. For dialog 3, the fetch
     * that suits the pending item starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled in unless the info is meant to be shown and the dialog view has
            // been inflated.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView == null) return;
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the dialog is laid out; scrolling now
                // would have no content height to scroll through.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                scrollView.post(new Runnable(){

                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Radio250438.this.trackInfoScrollY);
                    }
                });
                // The description is the last section, so returning here skips only the hide
                // branch below.
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView == null) return;
            textView.setVisibility(View.GONE);
        } else if (id == 3) {
            // Live streams use the stream info task unless their URI equals lastBad7Html, in which
            // case empty info is shown at once. Assets are read from a file descriptor, and every
            // other item goes to ShoutcastInfoTask by URI.
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        pendingTrackInfo = item;
                        Radio250438StreamListener streamListener = new Radio250438StreamListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfo = item;
                Radio250438TrackInfoCallback listener = new Radio250438TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Radio250438ResetRunnable(this, item));
                        }
                        return;
                    }
                }
                ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after state was lost, a toast runnable is posted
            // instead of starting a fetch.
            if (handler != null) {
                handler.post(new Radio250438ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to types 1, 2 and 4, as in saveWithPermission, and continue
     * only on the first result being granted. The pending request is cleared after every result,
     * including codes this class does not handle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                // An empty result array means the request was cancelled; only PERMISSION_GRANTED
                // goes on.
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsRingtone(permissionTrackIndex, 4);
                break;
            }
            case 2: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsRingtone(permissionTrackIndex, 2);
                break;
            }
            case 1: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsRingtone(permissionTrackIndex, 1);
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed on return. The manager's saved status EXPANDED leads to
     * a new expansion and SAVED to a reload with the one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdLoader.refresh();
        PlaylistStatus status = Radio250438_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set during configuration-change retention and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressFlag);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless bound or already requested, and
     * registers each of the three local receivers once; the null checks make repeated starts
     * harmless. It ends with a UI refresh for a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service if needed.
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds, unregisters the receivers and drops cached views. Clearing
     * serviceBindRequested here lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio250438_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The dropped views are looked up again on next use, so a recreated layout is never
        // written through stale references.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar color alone; the text color is passed on, where -1
     * again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds an empty expander template and publishes it through the manager's static slot. It
     * then sends the resource array ids and file name with save-after-expanding set, and shows
     * refresh progress, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio250438_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio250438/radio_playlist_886536_340820_250438";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio250438_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250438_track_files);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250438_track_titles);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250438_track_descriptions);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250438_track_types);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250438_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshProgress();
    }

    /**
     * Creates the adapter once and then only swaps its playlist, then scrolls to the saved row.
     * After that it runs the same autoplay rule as the service connection, which needs both a
     * playlist and a bound service.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250438));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null) return;
        if (audioService == null) return;
        // An explicit row from the launch intent wins over generic autoplay, and both flags are
        // cleared, so the track starts only once.
        if (this.pendingAutoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Autoplay happens only if the service is stopped, or paused on a different list, so
            // it does not break playback already running.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.pendingAutoPlayTrack);
            }
            this.pendingAutoPlayTrack = -1;
        } else {
            // Without a pending autoplay nothing more happens, and the early return leaves the
            // flag untouched.
            if (!this.autoPlayPending) return;
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    // Hands a newly loaded playlist to the service, keeping its current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service that holds no list just receives
        // the new one.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // Callers assign the new list to this.playlist first, so this tests whether the
            // service already holds that very list. If not, the service's list must at least
            // match; otherwise the service is playing something else and is left alone.
            if (!servicePlaylist.isIdentical(this.playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only if it still points at the service's current
                // item. Otherwise the item is searched for in the new list, first by item and then
                // by URI. For example, a current item found at row 5 of the new list makes 5 the
                // current index there.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's live play state, so the adapter can draw the
            // right row state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the URI
     * after a space when the item has one, and wraps the result in the "listening to" string. For
     * example, title "T", artist "A" and year "2001", with no album or URL, give "T (A, 2001)".
     * Without a title, the URI alone is used.
     */
    private String getListeningText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                trackText = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Reacts to the playlist manager service: a loaded or expanded list replaces the activity's
     * list, not-loaded starts an expansion, and an expansion error stops refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usesThisPlaylist = false;
            if ("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced, so it tests the old list: the service
                // counts as using it when it holds no list or a matching one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    usesThisPlaylist = true;
                }
                // Loaded lists always get repeat OFF and the effective shuffle mode, so settings
                // stored inside the file are overridden.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio250438_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio250438.this.updateServicePlaylist(playlist);
                    Radio250438.this.refreshPlaylistAdapter();
                    // The loaded list is saved again after the mode changes; the SAVED broadcast
                    // this leads to needs no handling here.
                    Radio250438.this.savePlaylist();
                    if (usesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio250438.this.refreshPlaybackUi();
                    if (audioService != null && Radio250438.this.isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio250438.this.expandPlaylist();
                return;
            }
            if ("com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    usesThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio250438_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio250438.this.updateServicePlaylist(playlist);
                    Radio250438.this.refreshPlaylistAdapter();
                    if (usesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager delivers no list.
                Radio250438.this.stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts read the status extra; ERROR_EXPANDING ends the refresh
            // progress, and load or save errors lead to no action.
            if (!"com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.colinde.craciun.Radio250438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio250438.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this list. State changes update the title,
     * buttons, time label and blinking, and then redraw the rows; position, now-playing text and
     * error broadcasts update the matching views.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio250438.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
                intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws on
                // a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time to "0:00", so a
                    // new track never shows the old position.
                    case Preparing:
                        if (audioService != null) {
                            Radio250438.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio250438.this.updatePlayPauseButtons(true);
                        // The time label is made visible when blinking stops, so it never stays
                        // hidden from the last blink.
                        if (Radio250438.this.blinkHelper != null && Radio250438.this.timeCurrentView != null) {
                            Radio250438.this.blinkHelper.stop();
                            Radio250438.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio250438.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up here if onStop cleared it, so the bar is reset
                    // even after a restart.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio250438.this.setCurrentTimeText("0:00");
                        Radio250438.this.updatePlayPauseButtons(false);
                        if (Radio250438.this.blinkHelper != null && Radio250438.this.timeCurrentView != null) {
                            Radio250438.this.blinkHelper.stop();
                            Radio250438.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it is the "no track" text, which is
                        // kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                Radio250438.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        Radio250438.this.refreshPlaybackUi();
                        Radio250438.this.updatePlayPauseButtons(true);
                        if (Radio250438.this.blinkHelper != null && Radio250438.this.timeCurrentView != null) {
                            Radio250438.this.blinkHelper.stop();
                            Radio250438.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blink without stopping it first, and only the other
                    // states make the label visible again.
                    case Paused:
                        Radio250438.this.updatePlayPauseButtons(false);
                        if (Radio250438.this.blinkHelper != null) {
                            Radio250438.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redrawing every row lets the adapter show the new state on the current track's
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
            } else {
                // Uses the SEEK_POSITION extra, 0 when missing, for both the bar and the label;
                // without a bar only the label changes.
                if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        Radio250438.this.setCurrentTimeText(time);
                        return;
                    }
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    Radio250438.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                // Empty text becomes the "no track" text. While stopped, non-empty text is blanked
                // unless the current title is the "no track" text, so a stopped player shows
                // either nothing or that message.
                if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = Radio250438.this.getString(R.string.no_track);
                    }
                    Radio250438.this.setTrackTitle(text);
                    return;
                }
                // TRACK_CHANGED needs no work here; an ERROR broadcast shows its message, when
                // present, in the title view.
                if (!"com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)) {
                    if (!"com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)) return;
                    String errorMessage = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
                    if (errorMessage == null) return;
                    Radio250438.this.setTrackTitle(errorMessage);
                    return;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread to bring the cache records for every playlist row into line with
     * the files on disk and with the service's play state. The activity field must be set before
     * execute, and onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio250438 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both network rules are read once per run, so one pass applies a single policy to
                // every row.
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // A placeholder item stands in when the service plays another list, and
                    // isCurrentItem is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once cancelled; onStop cancels the task.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A record marked downloaded whose file is missing, or for which
                            // caching is not allowed, is marked not downloaded.
                            if (cacheItem.downloaded) {
                                if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are re-queued only when downloads are allowed and
                            // the item is a downloadable non-live track.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's record follows the service: STREAMING or PLAYING while
                        // playing, and PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked against
                    // the files, and no play states are touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (!activity.audioCacheService.isTracked(url)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) continue;
                            activity.audioCacheService.setDownloaded(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result is unboxed in onPostExecute, where true leads to a redraw unless
            // the task was cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
