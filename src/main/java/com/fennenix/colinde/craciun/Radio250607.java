/*
 * Shows a playlist of audio items in a RecyclerView, with a control bar for play, pause, stop,
 * time and title, and drives playback by sending intents to a bound AudioService. The playlist is
 * either built on the spot from resource arrays or loaded and expanded by a separate playlist
 * manager service, whose results come back as local broadcasts handled by PlaylistManagerReceiver.
 * Player state changes arrive through AudioServiceReceiver and touch the controls only while the
 * service is playing this activity's playlist. A per-track context menu leads to ringtone setting
 * (after a write-settings step and a storage permission step), sharing, cache actions and a
 * track-info dialog filled by background lookup tasks. Bindings and receivers are set up in
 * onStart and torn down in onStop, while dialog text and refresh progress survive recreation
 * through the saved-instance Bundle.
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

public class Radio250607 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback {
    /**
     * Keys into the saved-instance Bundle. onSaveInstanceState writes each key down to STATUS_TEXT
     * and onCreate reads them back; GETTING_TRACK_INFO holds the parcelled item whose info lookup
     * was running, not a flag.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * These three keys go to the activity's private preferences instead of the Bundle:
     * savePlaybackState writes all three, and refreshList reads only LIST_INDEX to restore the
     * scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Each value is used both as the stored pendingPermissionRequest type and as the request code
     * for requestPermissions, so onRequestPermissionsResult can switch on the code to pick the
     * ringtone type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_TONE = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues to the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Group ids for the per-track context menu; the item id of each entry is the track position.
     * onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6, while onContextItemSelected also
     * handles the download, cancel, play, pause, stop, play-when-ready and delete groups and the
     * literal 15.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAY_WHEN_READY = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Dialog id for the progress dialog shown while track info is fetched; the info dialog itself
     * uses the literal id 2. It shares the value 3 with PERMISSION_REQUEST_SET_ALARM_SOUND, but
     * dialog ids and request codes are separate spaces.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder when the connection comes up and cleared only in onDestroy; code paths
     * here test it for null before sending intents to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When non-null, cache actions call the service directly; when null, the download and delete
     * paths fall back to starting AudioCacheService with an intent, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a running reconciliation does not outlive the visible
     * activity.
     */
    private SyncCacheTask syncTask;
    private View trackInfoView;
    /**
     * Text and scroll offset of the track-info dialog. They are kept as fields so onPrepareDialog
     * can fill the dialog each time it is shown and so onSaveInstanceState can carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared when
     * the result arrives or the lookup is cancelled. It is saved in the Bundle, so a restored
     * progress dialog goes through onPrepareDialog again and restarts the lookup from this item.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a stream URI with this value; a match makes onPrepareDialog show empty
     * info without starting a lookup. Being volatile, a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list needs expanding by the playlist manager; it decides between loading
     * and building in onCreate, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
     * or refreshList first sees both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu finds it, and null again
     * when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means progress must be shown once the refresh menu item exists; showRefreshProgress sets it
     * when no item is there yet and onCreateOptionsMenu acts on it.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by its OK button or by cancelling it, and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two match, so both then share one object and its current index.
     */
    private Playlist playlist;
    private AudioCacheListener progressHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it with the accent colour, which ColorUtil.getName
     * turns into the fallback share text.
     */
    int defaultColor = -1;
    /**
     * -1 means no request pending. The type and track are remembered across the rationale dialog,
     * the settings screen and the permission prompt, and every outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so a new message replaces the text of the toast already showing instead of queueing
     * another one.
     */
    private Toast toast = null;
    /**
     * These starting values are replaced by applyToolbarColors, which runs at the end of onCreate
     * and again from onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int tintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset in onStop after unbinding, so onStart and playTrack
     * do not issue a second bind while one is already pending.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: each gates both adding the menu entry and acting on
     * it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink step applies to the time view; the blink runnable flips it after
     * each step.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it from lookup callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start taken from the launching intent's "AutoPlayTrack" extra on a fresh creation;
     * -1 means none. It is checked before autoPlayPending and wins over it.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs once the audio service binds: the controls are refreshed, then the activity's and the
     * service's playlists are reconciled, and finally any pending auto-play is consumed.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference held by the binder may yield null, which is why the following steps
            // test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Without a local playlist nothing is reconciled and auto-play stays pending, so
            // refreshList can consume it once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service already plays an equivalent list, so its instance is adopted to
                    // keep the current index and state in one object; the adapter is repointed or
                    // it would keep showing the old list.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service holds no list or an empty one, so the activity's list is
                    // installed with auto-play off, which loads it without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over plain auto-play; the early return keeps track 0 from
                // also being started. Either plays only when it cuts into no other audio.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    // Both flags are cleared even when canStart was false, so the request is not
                    // retried on a later reconnect.
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plain auto-play starts from track 0, but only after the earlier branch found no
                // specific track requested.
                if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance comes from the binder the same way as the audio
            // service's.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at the shared "audio_cache.dat" first, and this activity's
            // own cache file name is then passed to mergeAndDelete, so the merge runs after the
            // switch.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250607_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // progressHelper is dropped together with the cache binding.
            progressHelper = null;
        }
    };

    /**
     * Each step flips currentTimeView between visible and invisible. startBlinking runs it while
     * playback of this list is paused, and stopBlinking forces the view back to VISIBLE so it is
     * never left hidden.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and posts itself again after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(formatTime(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted
                // through currentTimeView instead.
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setTimeText(formatTime(currentTime));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets for
     * those that are non-empty, then the URI when the item has one, all wrapped in the
     * listening_to string. A null item or an item with neither title nor URI gives the string with
     * an empty argument.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                description = itemTitle;
                String extraInfo;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", no artist, album "Album", year "1999" gives "Song (Album,
                // 1999)"; with only an artist "A" it gives "Song (A)". No bracket is added when
                // all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    extraInfo = itemTitle + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum) {
                            extraInfo += ", " + album;
                        }
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        extraInfo += year;
                    }
                    extraInfo += ")";
                    description = extraInfo;
                }
                // The URI is appended after a space, e.g. "Song (A) " followed by the URI; this
                // only happens when a title exists.
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the URI alone is used, when it is non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Continues a ringtone-type request once write-settings access is settled. The type and track
     * are stored first so the asynchronous paths can finish later; when storage permission is
     * already granted, the action runs at once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        // Not granted: either a rationale dialog is shown first, or the system prompt is requested
        // directly with the type as request code; onRequestPermissionsResult then finishes with
        // pendingPermissionTrack.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog's OK requests the permission using the stored type as request code; the
            // negative button, any other button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250607.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Maps the request type to the RingtoneManager type; an unknown type does nothing but
        // still clears the pending values below.
        switch (type) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_TONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in the extra named
     * for milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.LOAD", null, this,
                Radio250607_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250607_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the info result for an item: the lookup fields are cleared at once, while the dialog
     * work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than only dismissing it, so
                    // it is neither reused nor restored after recreation.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, trackInfo);
                    // A new result starts scrolled to the top; onPrepareDialog scrolls the
                    // description to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be different objects, then stores the mode name under "PLAYLIST_MODE" where getPlaybackMode
     * reads it back. The toast is skipped for a null or empty text, as the menu paths pass null.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so a later getPlaybackMode sees the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's playlist
     * field, then stores its name under "REPEAT_MODE" in the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Fills the dialog fields for an item. With real stream info the title gains the current song
     * on its own line after a blank line, and the stream text lists status, listeners, peak,
     * maximum and bitrate one per line. Artist, album and year are always set empty, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity; showTrackInfo receives that object when a
        // stream lookup is skipped, and it is treated like no info at all.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", a blank line, then
            // "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            // The first line reads online when status is non-zero and offline when it is zero; the
            // listener line takes current and unique counts as two format arguments.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service is playing this activity's list; in
     * every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily because they live in the inflated controls and may not be
        // cached yet.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise it checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * First step of the ringtone-type flow on devices that need write-settings access. OK opens
     * the system screen for this package with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult
     * continues with the storage step; any other answer or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    // when it already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens at all.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // When the service holds no list, the new one is handed over as is, without copying an
            // index or state.
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the activity's own playlist, the
                // index lookup is skipped and only the state is copied.
                if (!currentPlaylist.isIdentical(playlist)) {
                    // The service plays a different list, so it is left untouched and the method
                    // returns before setPlaylist.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old list's current index is kept when its item is still the service's
                    // current item. Otherwise the service's item is searched in the new list,
                    // first as an item and then by URI; e.g. an item at position 4 in the new list
                    // gives 4, and no match gives -1.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied in both paths, so the new list reports what the
                // service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            // The list is installed even after the index lookup failed, as long as both lists
            // match.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused with setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means to derive it from the toolbar theme attribute; when that attribute
     * is absent, toolbarTextColor keeps its previous value. The icons then get an SRC_IN colour
     * filter and the text views the same colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // tintColor starts as the text colour and becomes the theme's secondary colour when the
        // toolbar theme is available.
        tintColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarTextColor);
        }
        // Each view is looked up and may be missing, so every one is null-checked separately.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for one track only after these checks, in order: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and telephony
     * present when the type is the ringtone. Each failed check shows its own toast and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound; the
                    // toast names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type are passed on; the service
                    // reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily, so calls made before the controls exist are ignored.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one track: the activity playlist's current index moves first, then, if
     * the adapter has that item and the service is connected, the service gets the list and a play
     * intent carrying TRACK_INDEX. Without a service only the index changes.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An adapter that returns null for the position stops the call here, after the current
        // index has already moved.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi write the service's
            // now-playing text, since it only sets the title when that view is null.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and the controls are synced
            // later in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText keeps the last title for the saved Bundle and for the checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A skeleton playlist
     * with path, modes and owner class is stored as the manager's current playlist before the
     * intent is sent, and SAVE_AFTER_EXPANDING asks for it to be saved afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250607_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250607/radio_playlist_886536_340820_250607";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio250607_PlaylistManager.setCurrentPlaylist(expander.build());
        // The arrays are passed as resource ids, not contents, for the manager to read.
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250607_track_files);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250607_track_titles);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250607_track_descriptions);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250607_track_types);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250607_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING
        // hides it.
        showRefreshProgress();
    }

    /**
     * Pushes the playlist into the list view, restores the saved scroll position and then applies
     * pending auto-play by the same rules as onServiceConnected. Without a RecyclerView nothing
     * happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use and repointed afterwards, so an existing adapter
        // keeps its position state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250607));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved first-visible row defaults to 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play waits until both a playlist and a service exist; here a specific track wins,
        // e.g. autoPlayIndex 5 plays track 5 when the service is stopped, or paused on another
        // list.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // No pending auto-play means nothing left to do, so the return skips clearing a
                // flag that is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A file shared by name, unlike getPreferences, which is private to this activity class; the
     * shuffle and repeat preferences live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference, else the playlist's or the service's mode.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode prefMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        // Fallback order: the activity's playlist, then the service, and SEQUENTIAL when neither
        // exists.
        if (prefMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            prefMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return prefMode;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index in the activity's private preferences. It runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, currentIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used across the screen: service broadcasts and control updates apply only while the
     * service's list matches this activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the time view back to visible, since a stopped blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M write-settings access has no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; when no TelephonyManager is available the device is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenActionCreated;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionCreated = false;
        } else {
            startProgressWhenActionCreated = true;
        }
        // After a successful expand the flag is false; it stays true only while progress still has
        // to be shown later.
        refreshInProgress = startProgressWhenActionCreated;
    }

    /**
     * Looks up the seek bar lazily, then shows position 0 and "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the action view when the item exists and clears the pending flag in either case.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Refreshes the controls from the service, but only when it is playing this activity's list;
     * otherwise nothing changes.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only set when the view is not cached, i.e. after playTrack or
                // onStop cleared it, so a newer title from a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                // Starts the once-per-second progress loop, one second from now, only while
                // playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's state even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current playlist as the manager's current one, then asks it to save to the JSON
     * file; the reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.action.SAVE", null, this,
                Radio250607_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250607_playlist.json");
        Radio250607_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row; each entry's item id is the row position, which
     * onContextItemSelected reads back as the track number. An invalid position gives an empty
     * menu, and a null item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtone makes later.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250607_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * the flow moves on to the storage step with the remembered type and track; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The superclass is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Pause and stop go to the service whatever list it plays; previous and
     * next are delegated to the service only while it plays this list, and otherwise just move the
     * local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this list and starts the play action at the list's current
            // index, or at 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode from
                // the activity's list; with no list it counts as OFF, so the next mode is
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group, with the track number taken from the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        // An id of -1 marks an entry that does not belong to a track, and it goes to the
        // superclass.
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item is stored and the progress dialog shown; onPrepareDialog then starts the
        // matching lookup task.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackNumber);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    trackInfoItem = trackItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each sound type first checks the write-settings access, asking for it when
                // missing, and only then goes on to the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackNumber);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_TONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_TONE, trackNumber);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackNumber);
                    }
                }
                break;
            // Shares describeItem's text as plain text through the system chooser, with a fallback
            // built from the accent colour name when that text is empty.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNumber);
                        if (trackItem != null) {
                            String nowPlayingText = describeItem(trackItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, ColorUtil.getName(this, defaultColor))
                                    : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play: a PendingIntent that plays this track with the playlist id, the
            // manager's action prefix, the title and a nested load intent is handed to the cache
            // service's download call, or sent with the DOWNLOAD intent when the cache service is
            // not bound.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps this one and the nested
                        // load intent distinct instead of resolving to one existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist localList = playlist;
                        String title = trackItem.title;
                        Intent audioIntent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this,
                                AudioService.class);
                        audioIntent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", trackNumber);
                        audioIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                        if (localList != null) {
                            audioIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", localList.id);
                        }
                        audioIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250607_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
                        }
                        Intent listMgrIntent = Radio250607_PlaylistManager.createLoadIntent(this,
                                "Radio250607_playlist.json");
                        audioIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), listMgrIntent, 0));
                        PendingIntent intentOnDownloaded = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (intentOnDownloaded == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound it is called directly; otherwise an intent
                        // carries the same URI, AUTOPLAY true and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, intentOnDownloaded);
                        } else {
                            Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT",
                                    intentOnDownloaded);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download, queued directly or sent as an intent with AUTOPLAY false; live
            // streams and non-downloadable items are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case CONTEXT_MENU_GROUP_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Group 15 is handled exactly like play.
            case CONTEXT_MENU_GROUP_PLAY:
            case 15:
                playTrack(trackNumber);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current track of this activity's list while the
            // service plays that list; other rows do nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track playback is stopped and its cache progress reset to
            // 0; for any other track only the progress is reset, and only with a cache service.
            // The rows are redrawn only when something changed.
            case CONTEXT_MENU_GROUP_PLAY_WHEN_READY:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Without a cache service nothing changes here, so no redraw follows.
                        audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the service, or by intent when the service is not
            // bound.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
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
     * Sets up the controls and list, restores saved state, reads the launch intent, then either
     * starts a playlist load, builds the list on the spot or waits for a load already running, and
     * finally applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250607_activity_title);
        // The controls come from a ViewStub; NO_ID keeps the id from the inflated layout's own
        // root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the colour as unset; the accent colour is used otherwise.
        if (defaultColor == -1) {
            defaultColor = ColorUtil.getAccentColor(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a lookup item was
        // saved; it then makes the playlist load below pass 0 as maximum age instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A saved title is shown again right away; this also caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is read only on a fresh creation. Example: a launch from a
            // notification with AutoPlayTrack 5 gives autoPlayIndex 5 and autoPlayPending false,
            // and track 5 still plays because the index is checked first.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // When the manager is not already loading, an expandable list is loaded from its saved
        // file, and a non-expandable one is built from the resource arrays and shown at once.
        if (!Radio250607_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250607_track_types,
                    R.array.Radio250607_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 is 24 × 60 × 60 × 1000, one day when read as milliseconds, as the
                // extra's name states.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built in place from the four resource arrays with the stored shuffle mode and
                // repeat OFF, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250607/radio_playlist_886536_340820_250607";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio250607_track_files,
                        R.array.Radio250607_track_titles, R.array.Radio250607_track_descriptions,
                        R.array.Radio250607_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getPlaybackMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // A load is already running: on a fresh creation the flags are recomputed, and after
            // recreation they come from the Bundle; the result arrives later by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250607_track_types,
                        R.array.Radio250607_track_files);
            }
            if (Radio250607_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; id 2 is the info dialog and GETTING_TRACK_INFO_DIALOG the
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and drops its item and the dialog; with no
                // task running the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: share is forced into the action bar or removed, and refresh is kept
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Progress flagged before the menu existed is applied now that the refresh item has been
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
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
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this method leaves unhandled, shuffle included, are offered to the superclass at the
     * end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat menu entries count as handled only when a playlist exists; otherwise they
            // fall to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text whenever the service has a current
            // track, even one from another list, skipping the no-track placeholder and appending
            // the item's URI.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUrl())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current item of this list is described instead,
                    // when one is selected.
                    nowPlayingText = describeItem(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string with the accent colour name.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ColorUtil.getName(this, defaultColor)) : nowPlayingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The mode is stored, but handled stays false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass decides for items not handled here.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Fills the info dialog from the stored fields each time it is shown, or, for the progress
     * dialog, starts the lookup task that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each of the five sections shows heading, rule and text when its value is
                // non-empty, and hides all three otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the content has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams get a stream lookup unless their URI equals lastBadHtml; in that case
                // empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio250607StreamListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Non-stream items use a callback; assets are read from the app package, and any
                // other item is looked up over the network by its URI.
                trackInfoItem = item;
                TrackInfoCallback listener = new Radio250607TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder is prefixed when set, e.g. folder "music" and URI "a.mp3"
                        // give "music/a.mp3"; a null or empty folder leaves the URI alone.
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the lookup state is cleared and a reset
                        // runnable is posted for the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio250607ResetRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item gets a network lookup on its URI.
                ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up, for example after a restore without one, so a toast runnable is
            // posted instead.
            if (handler != null) {
                handler.post(new Radio250607ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the stored types, so each case finishes its own sound type with the
     * remembered track when the first result is granted. The pending values are cleared afterwards
     * for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists react on return: an EXPANDED status expands again, SAVED reloads
     * with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio250607_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, dialog text and flags for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service once, registers the three local receivers once each, then syncs
     * the controls, which does nothing until a service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type comes from preferences, while the service intents always carry 3.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a bind already in progress from being repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // After a restart audioService is still set from before, so this refreshes the controls
        // before the new connection arrives.
        syncPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds and unregisters. The receivers are set to null so onStart registers
     * fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio250607_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again; a null title view also makes the
        // next syncPlaybackUi set the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primary colour of -1 leaves the controls' background alone; the text colour is passed
     * through, where -1 again means to derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultPrimary, int defaultTextPrimary) {
        if (defaultPrimary != -1) {
            toolbarColor = defaultPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultTextPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout used as content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes are received but not acted upon.
            if (!"com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * list and is synced to the service, a missing saved list triggers an expansion, and an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it asks whether the service held no
                // list or the old list of this activity.
                boolean shouldUpdateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The old repeat and shuffle modes carry over to the loaded list; the repeat
                // getter returns a fixed value here.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio250607_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old list in place; no service update follows.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again at once under the same file name.
                    savePlaylist();
                    // The service gets the new list only if it held none or the old one; a service
                    // playing something else keeps its list.
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved list to load, so it is rebuilt from the resource arrays.
            if ("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as after a load, but without saving or blinking; progress is hidden
            // even when no list came back.
            if ("com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio250607_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs for both outcomes, so the refresh indicator never stays expanded after an
                // expansion reply.
                hideRefreshProgress();
                return;
            }
            // Only ERROR carries a status; PLAYLIST_SAVED needs no action.
            if (!"com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.colinde.craciun.Radio250607.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's state, position, title and error broadcasts, but only while
     * the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored entirely, so they never overwrite these
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
                intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and starts the time at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through syncPlaybackUi, which also restarts the progress loop.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position and blinks the time instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0.
            if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(formatTime(newPosition));
                    return;
                }
                int newPosition = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(newPosition));
                return;
            }
            // A null or empty text shows the no-track string; while the service is stopped a new
            // text is shown as empty, unless the current title already is the no-track string.
            if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; only an ERROR with a message changes the title.
            if (!"com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class SyncCacheTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads through it without a null check.
         */
        Radio250607 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run, so every item is judged by the same
                // values.
                boolean useCache = NetworkState.isCacheAllowed();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item stands in so no track
                    // counts as the service's current one.
                    boolean trackIsLoadedInAudioService =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = trackIsLoadedInAudioService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrackInAudioService = item.isSameAs(serviceItem);
                            // Only tracked items get file checks. Example: an item marked
                            // downloaded whose file is gone, or when cache use is not allowed, is
                            // marked not downloaded.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are enqueued again when downloads are allowed;
                                // items shown as playing or streaming that are not the service's
                                // current track become STOPPED.
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                if (allowDownloads && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING
                                        || itemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!trackIsLoadedInAudioService || !isTrackInAudioService)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, tracked or not; in any other player state it is
                            // skipped.
                            if (trackIsLoadedInAudioService && isTrackInAudioService) {
                                CacheItem.CacheState toState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        toState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        toState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    toState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, toState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run finished uncancelled, changed something and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
