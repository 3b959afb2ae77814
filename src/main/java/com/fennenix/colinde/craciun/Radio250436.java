/*
 * Runs a radio station screen: a RecyclerView list of audio items with play, pause and stop
 * controls, a track-info dialog, and share and context-menu actions. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Radio250436_PlaylistManager, whose
 * results return as local broadcasts to PlaylistManagerReceiver. Playback runs in AudioService,
 * bound in onStart and unbound in onStop; its state broadcasts reach AudioServiceReceiver, which
 * updates the title, elapsed time, seek bar and buttons. The playlist and audioService fields are
 * shared by all these paths, and the launch auto-play flags are consumed by whichever of
 * onServiceConnected or refreshPlaylistView first has both.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callbacks, so user actions on the list and the controls land in methods of this
 * class.
 */
public class Radio250436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback {
    /**
     * Registered with the local broadcast manager in onStart, then unregistered and set to null in
     * onStop; onStart registers a new receiver only while the field is null, so that reset is what
     * lets a restarted activity listen again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the rows
     * and by onSaveInstanceState to read the scroll offset; null until that dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * True from fetchTrackInfo until the dialog's OK button or cancel clears it. onPrepareDialog
     * fills dialog 2 only while it is true, and onCreate passes a max age of 0 to loadPlaylist
     * when it was true at save time.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text, read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; fetchTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfo and round-trip through the saved state
     * under matching keys; in onPrepareDialog each one decides whether its heading, divider and
     * text row are shown (non-empty) or gone.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. Saved as GettingTrackInfo so a recreated activity knows
     * a lookup was pending; fetchTrackInfo, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task for a stream, remote file or asset. Cancelled with interruption from
     * the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last URL recorded as having bad HTML metadata. isNewTrackHtml compares against it, and
     * it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true the playlist
     * goes through the manager service: onCreate loads it, onStop saves it and onRestart reloads
     * or re-expands it; when false onCreate builds it in place.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification. Cleared by onServiceConnected
     * or refreshPlaylistView once one of them has had both a playlist and a service to act on, so
     * track 0 starts at most once.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null before the menu is built or when the refresh
     * item was removed. showRefreshAction and hideRefreshAction expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should appear while the menu item did not exist yet;
     * onCreateOptionsMenu checks it and shows the progress once the item is found. Saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from the expandable check,
     * or restores it from saved state, so a fixed playlist gets no refresh action.
     */
    private boolean refreshNeeded;

    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts a matching service
     * playlist it is the same object the service holds, so its current index and modes are shared
     * with the service.
     */
    private Playlist playlist;

    /**
     * -1 until onCreate fills it from ColorUtil.getAccentColor; its other uses are as the argument
     * to ColorUtil.getName when building the fallback share text.
     */
    int stationIndex = -1;
    /**
     * The ringtone request (type 1 ringtone, 2 notification, 3 alarm) and playlist index kept
     * while a permission dialog or the system settings screen is open; -1 in both means nothing is
     * pending. The type doubles as the permission request code.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;
    private PlayerType playbackType;

    private AudioCacheListener cacheHolder;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Shared by showToast so consecutive messages replace the text of one Toast rather than
     * creating a new one each time.
     */
    private Toast toast;

    /**
     * toolbarColor comes from onToolbarSwatchReady and is painted behind the controls;
     * foregroundColor and contrastColor are overwritten by applyThemeColor.
     */
    private int toolbarColor;
    private int foregroundColor;
    private int contrastColor;

    /**
     * serviceBound is set by the connection callbacks and cleared in onStop after unbinding.
     * serviceBinding is set just before bindService so onStart does not bind a second time while a
     * bind is pending; onStop clears it only when the service was bound.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection playbackConnection;
    private AudioService audioService;

    private ServiceConnection cacheConnection;
    /**
     * Filled by cacheConnection; isCachedFileAvailable and the context-menu download actions use
     * it when non-null, and the download actions fall back to starting AudioCacheService with an
     * intent otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Gate the context-menu entries for ringtone, notification sound, alarm sound and sharing, and
     * the matching cases in onContextItemSelected; the constructor enables only sharing.
     * showShareItem decides whether the options menu keeps its share action.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareItem;
    private static boolean initialized = true;

    /**
     * Drives the flashing of the elapsed-time view while playback is paused: started on a paused
     * state and stopped on preparing, playing or stopped. blinkOn records which half of the flash
     * cycle the next run takes.
     */
    private Blinker blinker;
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * fetchTrackInfo and the track-info error paths post their dialog work through it.
     */
    private final Handler handler;
    private Runnable progressUpdater;

    private int lastRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
     * state so a recreated activity does not replay it; -1 when absent or already consumed.
     */
    private int autoPlayTrack;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string by the stopped-state and now-playing
     * handlers.
     */
    private String statusText;

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Sets the initial field values and builds the four callbacks the activity relies on: the
     * playback and cache service connections, the blinker's toggle and the once-a-second progress
     * updater. Nothing here touches views; the callbacks read the view fields when they run.
     */
    public Radio250436() {
        pendingRequestType = -1;
        pendingRequestIndex = -1;
        playbackType = PlayerType.STREAM;
        toast = null;
        foregroundColor = 0xdfffffff;
        contrastColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareItem = true;
        blinkOn = false;
        handler = new Handler();

        lastRotation = -1;
        autoPlayTrack = -1;

        // On connect the service is stored, the controls are refreshed, the pause blink is
        // restarted, and the playlists are reconciled. A service with no or an empty playlist is
        // given ours; a service holding a matching playlist keeps it and this activity adopts that
        // object. A service holding another station's playlist is left untouched.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is assumed to be an ServiceBinder. The service is read through
                // its reference with get(), which can give null, so every later use checks
                // audioService.
                audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());
                serviceBound = true;
                syncPlaybackState();
                // Paused on this station's playlist means the elapsed time should flash, the same
                // as when a Paused broadcast arrives.
                if(audioService != null && isStationPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Radio250436.this.blinker != null) {
                        Radio250436.this.blinker.start();
                    }
                }

                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is set wherever this class hands the service a playlist,
                        // together with turning the service's own auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if(playlist.matches(servicePlaylist)) {
                        // After this assignment the activity, its adapter and the service all
                        // point at the same Playlist object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track from the intent wins over the start-of-list auto-play.
                    // Both flags are cleared so the play happens only once. Either plays only
                    // when it cuts into no other audio.
                    boolean canStart = audioService.isStopped()
                            || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    // Example: the service is paused on another station's playlist and the intent
                    // asked for track 5, so canStart is true and track 5 plays. If it is instead
                    // paused on this same playlist, canStart is false, nothing restarts, and both
                    // flags are still cleared.
                    if(autoPlayTrack >= 0) {
                        if(canStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    }
                    else if(autoPlayOnStart) {
                        if(canStart) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is reset; audioService keeps its last value until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };
        // On connect the cache service is switched to the shared audio_cache.dat file first and
        // then asked to mergeAndDelete this activity's own Radio250436_cache.dat; on disconnect
        // the bound flag and cacheHolder are cleared.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
                cacheBound = true;
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio250436_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheHolder = null;
            }
        };

        // Each run flips the elapsed-time view between visible (0) and invisible (4): with blinkOn
        // false it hides the view and sets blinkOn true, and the next run shows it and sets
        // blinkOn false.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(timeCurrentView != null) {
                    int visibility = 0;
                    int hidden = 4;
                    final TextView view = timeCurrentView;
                    if(!Radio250436.this.blinkOn) {
                        visibility = hidden;
                    }
                    view.setVisibility(visibility);
                    Radio250436.this.blinkOn = !Radio250436.this.blinkOn;
                }
            }
        });
        // Reads the service position and shows it on the seek bar and elapsed text, then reposts
        // itself one second later only while the service reports playing, so the loop ends by
        // itself after a pause or stop. A position of -1 is shown as 0:00. The repost goes through
        // the seek bar when one is cached, else through the time view.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if(seekBar != null) {
                        int position = audioService.getPosition();
                        if(position != -1) {
                            seekBar.setProgress(position);
                            Radio250436.this.setElapsedText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setElapsedText("0:00");
                        }

                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else {
                        int position = audioService.getPosition();
                        if(position != -1) {
                            Radio250436.this.setElapsedText(TimeFormatter.format(position));
                        }
                        else {
                            Radio250436.this.setElapsedText("0:00");
                        }

                        if(audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for an item: the title with any artist, album and year in
     * parentheses, then the URI when the item has a URL, or the bare URI when the title is empty.
     * Example: title Song, artist Band, year 1999 and no album give Song (Band, 1999); album Live
     * with no artist gives Song (Live). The result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When hasUrl is true the URI follows the decorated title after one space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Starts or resumes setting a track as a sound. The type and index are stored first so the
     * permission callbacks can finish the job. Without WRITE_EXTERNAL_STORAGE it asks for it,
     * through a confirm dialog when a rationale should be shown, and returns with the request
     * still pending; onRequestPermissionsResult then calls setRingtone. With the permission it
     * sets the sound at once and clears the pending request.
     */
    private void requestSetRingtone(int type, int index) {
        this.pendingRequestType = type;
        this.pendingRequestIndex = index;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the negative button shares
                            // this listener and falls to the default branch, which drops the
                            // request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio250436.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Request type 3 (alarm) becomes ringtone type 4, the value getRingtoneTypeName maps to
        // the alarm name; types 1 and 2 pass through. Any other type sets nothing but still clears
        // the pending request.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio250436_playlist.json, passing how old the
     * saved copy may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which expands the resource playlist in the second
     * case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.action.LOAD", null, this,
                Radio250436_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250436_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Shows the track info dialog for the given item once its info is available
    void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and pending item first stops onSaveInstanceState from saving a
        // finished lookup and the progress dialog's cancel from cancelling a finished task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) dismisses the progress dialog so a later showDialog(3)
                    // rebuilds it. The fields must be filled and showingTrackInfo set before
                    // showDialog(2), because onPrepareDialog reads them and fills the rows only
                    // while showingTrackInfo is true.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which can be
     * different objects, then stores the enum name under PLAYLIST_MODE where getPlaylistMode, and
     * through it expandPlaylist and the playlist broadcasts, pick it up. commit writes
     * synchronously. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service side goes through its setRepeatMode method rather than a field write. The name
     * stored under REPEAT_MODE sits in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity and treated the same as no info. It gives a
        // plain title and an empty station section, which hides that row.
        if (info != null && info != TrackInfo2.empty()) {
            // Example: title Station and song title Band - Song give Station, two line separators,
            // then Band - Song; an empty song title leaves just Station. The station block lists
            // online status, current and unique listeners, peak, maximum and bitrate, one per
            // line, each from a string resource.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty here for every result, so onPrepareDialog hides
        // those three rows; only the title, station and description rows can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back-key dismissal, which fires no click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this station's playlist. For any
     * other playlist the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isStationPlaying();
        // The buttons are looked up lazily and cached; if the layout lacks one, its branch is
        // skipped.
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for it. CacheSyncTask calls it from its background thread, so the file
     * check runs off the UI thread there.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL yields false, so the live-stream branch in onPrepareDialog goes straight to
     * fetchTrackInfo with empty info.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the system will not let the app write settings. OK opens the system screen for
     * this package with request code 50; onActivityResult rechecks the permission for that code
     * and resumes requestSetRingtone with the stored type and index. The other button or cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestType = type;
        this.pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
                            Radio250436.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so the isIdentical
        // check compares the service's list with the new one. A service list that is neither
        // identical to nor matching the new one belongs to another station and is left in place by
        // the early return.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized() is called before the playlists are compared.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list. The service's
                    // own index is kept when its item is still the service's current item;
                    // otherwise the current item is searched by item, then by URI. Example:
                    // service index 4 no longer holds the current item, which sits at 2 in the new
                    // list, so the new list's current index becomes 2. An index not valid for the
                    // new list leaves its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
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
                // The new list inherits the service's playback state and then replaces the
                // service's playlist. A service with no playlist gets the new one with no index
                // mapping.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created lazily with empty text and reused, so each message replaces the
            // text of the one instance.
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
     * Colours the controls. -1 means take the text colour of the toolbar theme attribute; if that
     * attribute does not resolve, foregroundColor keeps its previous value. contrastColor is the
     * theme's secondary colour for that foreground. Icons are tinted with SRC_IN, which paints the
     * colour through each icon's alpha so only its shape is coloured.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                this.foregroundColor = color;
            }
        } else {
            this.foregroundColor = color;
        }
        contrastColor = this.foregroundColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.foregroundColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.foregroundColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.foregroundColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and telephony when the type is 1 (ringtone). Each failure shows a long toast naming
     * the problem and returns. On success SetRingtoneService receives the item, the playlist
     * folder and the type; its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setElapsedText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Positions this activity's playlist first, so the playlist handed to the service already
     * points at the chosen track. Nothing is sent unless the adapter has an item at that index and
     * a service is connected; recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackState write the new now-playing
            // text, since it sets the title only while that field is null.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind and
            // onServiceConnected performs the sync; otherwise the controls are synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            syncPlaybackState();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing so onSaveInstanceState still has it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to the ringtone, notification sound and alarm sound names;
     * any other value, including request type 3 before its mapping to 4, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Prepares a playlist shell for the bundled path with the saved shuffle mode, repeat off and
     * this class as owner, and hands it to the manager through setCurrentPlaylist before the
     * EXPAND intent starts. The intent carries the four resource array ids and asks for a save
     * after expanding. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250436_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250436/radio_playlist_886536_340820_250436";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio250436_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250436_track_files);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250436_track_titles);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250436_track_descriptions);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250436_track_types);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250436_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity as listener and context-menu
     * callback, or hands the existing adapter the current playlist, then scrolls to the row saved
     * under listIndex by savePlaylistState. It also runs the same one-time auto-play as
     * onServiceConnected, because either the playlist or the service can become ready last.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250436));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: the service is stopped and the intent asked for track 3, so track 3 plays and
        // both autoPlayTrack and autoPlayOnStart are cleared. With no requested track and
        // autoPlayOnStart false the method returns without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Mode settings live in this named file, while list position and current track go to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the name saved under PLAYLIST_MODE, then the activity playlist's mode,
     * then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible row under listIndex, using 0 when no row is fully visible
     * (-1), plus the playlist's player state name and current index. Called from onPause and
     * before a manual refresh, so refreshPlaylistView can restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state;
     * paused and stopped count too.
     */
    private boolean isStationPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than 0
     * (PHONE_TYPE_NONE) does. A device reporting no phone type therefore cannot take a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise sets progressWhenReady
     * so onCreateOptionsMenu shows it once the item is found.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the controls from the service, but only when it holds this station's playlist. The
     * title is written only if the cached title view is null, which holds after onStop or
     * playTrack cleared it. When playing, progressUpdater is scheduled one second out and then
     * keeps itself going.
     */
    private void syncPlaybackState() {
        if (audioService != null && isStationPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.action.SAVE", null, this,
                Radio250436_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250436_playlist.json");
        Radio250436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. A null item still gets the sound and share entries under a
     * generic header but no track-info entry; an invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250436_activity_title);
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
     * Request code 50 comes from requestWriteSettingsPermission. If the user granted write
     * settings and a request is still pending, requestSetRingtone runs again and may now ask for
     * storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestSetRingtone(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop send an action intent to the
     * service class and do nothing while no service is connected.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Our playlist is handed to the service before the play intent so TRACK_INDEX, the
                // playlist's current index or 0 without a playlist, refers to it.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }
            }
            else if(id == R.id.prev) {
                // With the service on this station, previous and next go to the service;
                // otherwise, with a playlist, the local cursor moves and the list redraws with no
                // playback, and without one a toast reports it.
                if(isStationPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if(id == R.id.next) {
                if(isStationPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL, so the button
                // toggles between the two.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // counts as OFF, so the press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Routes a context-menu choice by group id, with the item id as the playlist position set in
     * onCreateTrackContextMenu. Handled groups return true even when their flag is off or the item
     * is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item id -1 is not a row position, so the choice goes to the superclass.
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch(menuItem.getGroupId()) {
            // Groups 1 to 3 go straight to requestSetRingtone when settings can be written, and
            // otherwise first through the write-settings screen, which resumes the request from
            // onActivityResult.
            case 1: {
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestSetRingtone(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestSetRingtone(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestSetRingtone(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if(this.shareAllowed) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            String text = this.buildListeningText(item);
                            // An empty result falls back to a listening_to text built from
                            // ColorUtil.getName with stationIndex.
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, ColorUtil.getName(this, this.stationIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Groups 11 to 13 and 16 to 19 are handled here but are never added by
            // onCreateTrackContextMenu.
            case 11: {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && (item.isDownloadable()) && !(item.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator.next,
                        // since PendingIntents with equal intents and equal request codes resolve
                        // to the same existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX", Radio250436_PlaylistManager.getActionPrefix());
                        if(title != null && !(title.isEmpty())) {
                            playIntent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio250436_PlaylistManager.createLoadIntent(this, "Radio250436_playlist.json");
                        // The nested PendingIntent reloads the playlist file through the manager;
                        // the outer one plays this track by index and playlist id and is handed to
                        // the download as its autoplay intent.
                        playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with autoplay set starts the service.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues the download without autoplay, for downloadable, non-live items only.
            case 12: {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && (item.isDownloadable()) && !(item.type.isLiveStream())) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog case 3 starts the
            // lookup for it.
            case 6: {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 14: 
            case 15: {
                this.playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) act only when the clicked row is the current track of a
            // service holding this station's playlist.
            case 16: {
                if(this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if(this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case 18: {
                boolean changed = false;
                if(this.audioService != null && this.playlist != null) {
                    // For the current track of this station, playback stops and saved progress
                    // resets to 0; for any other row only the progress resets, and only with a
                    // bound cache service. The list redraws when something changed.
                    if((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
     * saved state, reads the launch intent, then gets a playlist either from the manager service
     * or straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio250436_activity_title);

        ViewStub controlsStub = ((ViewStub) this.findViewById(R.id.music_controls));
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = ((ImageButton) this.findViewById(R.id.stop));
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in later
        // methods.
        this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(this.stationIndex == -1) {
            this.stationIndex = ColorUtil.getAccentColor(this);
        }

        boolean trackInfoShown = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending lookup marks that a track-info lookup was under way, which makes the
            // playlist load below ask for a max age of 0.
            this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if(this.pendingTrackInfoItem != null) {
                trackInfoShown = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String text = this.statusText = savedInstanceState.getString("StatusText");
            if(text != null) {
                this.setTrackTitle(text);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotif = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // A recreation with saved state ignores the intent's AutoPlayTrack so a rotation does
            // not replay it.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotif = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotif;
        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting a copy up to 86400000 ms (24 hours) old, or with max age 0 when a track-info
        // dialog was showing or pending. When the manager is busy, its broadcast delivers the
        // playlist later, and the refresh progress shows if it is expanding.
        if(!Radio250436_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250436_track_types, R.array.Radio250436_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoShown ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built here from the four resource arrays with the saved
                // shuffle mode and repeat off, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250436/radio_playlist_886536_340820_250436";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio250436_track_files, R.array.Radio250436_track_titles, R.array.Radio250436_track_descriptions, R.array.Radio250436_track_types);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250436_track_types, R.array.Radio250436_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Radio250436_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        this.setVolumeControlStream(3);

        AdLoader.loadBanner(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady passes its body
        // text colour.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info view, inflated once and kept in trackInfoView; its OK and cancel
     * both clear showingTrackInfo so onPrepareDialog stops filling it. Dialog 3 is an
     * indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the lookup also clears the pending item and removes the
                        // dialog, so a later showDialog(3) builds a fresh one and
                        // onSaveInstanceState saves no pending item. With no task, nothing is
                        // cleared.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
        if(this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded; a progress request made before the menu
        // existed is replayed here.
        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and otherwise fall through to the superclass; shuffle items act
     * and then also reach the superclass, as do unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Saves the scroll position first, then re-expands the playlist from the resource
            // arrays.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            }
            // Share text comes from the service's now-playing text plus the current item's URI,
            // else from this playlist's current item through buildListeningText, else from the
            // ColorUtil.getName fallback. The no_track text is never shared as a title.
            case R.id.share: {
                String text = "";
                if(this.audioService != null && (this.audioService.hasCurrentTrack())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && (currentItem.hasUrl())) {
                        if(text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, ColorUtil.getName(this, this.stationIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                return true;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: {
                // Nothing is filled unless a result is waiting to be shown and the view exists.
                if(!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }

                // An empty or null title falls back to the track_has_no_title string.
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, station and description rows follow one rule: a
                // non-empty value shows its heading, divider and text, while a null or empty one
                // hides all three.
                if(this.trackInfoArtist != null && (this.trackInfoArtist.length() > 0)) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && (this.trackInfoAlbum.length() > 0)) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && (this.trackInfoYear.length() > 0)) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && (this.trackInfoShoutcast.length() > 0)) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && (this.trackInfoDescription.length() > 0)) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    else {
                        return;
                    }

                    // The scroll is restored in a posted runnable so it runs after the text has
                    // been laid out and the saved offset fits inside it.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                    return;
                }

                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                    return;
                }

                break;
            }
            // Dialog 3 starts the lookup for the pending item. Streams go to StreamInfoTask,
            // remote files to ShoutcastInfoTask, and bundled assets to AssetInfoTask.
            case 3: {
                final AudioItem item = this.pendingTrackInfoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml skips the lookup task and shows the dialog
                        // with empty info at once.
                        if(this.isNewTrackHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;

                            final StreamInfoTask stationTask = new StreamInfoTask(new Radio250436StreamListener(this, item));
                            this.trackInfoTask = stationTask;
                            stationTask.execute(new String[]{item.uri});
                        }
                        else {
                            this.fetchTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.pendingTrackInfoItem = item;

                        final TrackInfoCallback callback = new Radio250436TrackInfoCallback(this, item);

                        // Non-asset items go to ShoutcastInfoTask by URI; assets are opened from
                        // the APK, prefixed with the playlist folder when it is non-empty.
                        // Example: folder music and URI a.mp3 open music/a.mp3.
                        if(!item.isAsset()) {
                            final ShoutcastInfoTask httpTask = new ShoutcastInfoTask(callback);
                            this.trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                        else {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String assetSubDir = this.playlist != null ? this.playlist.folder : null;
                                if(assetSubDir != null && !("".equals(assetSubDir))) {
                                    fileName = assetSubDir + "/" + fileName;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                            }
                            catch(IOException e) {
                                // A missing or unreadable asset ends the lookup: task and pending
                                // item are cleared and Radio250436ResetRunnable is posted with the
                                // item.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new Radio250436ResetRunnable(this, item));
                                }
                            }
                        }
                    }
                }
                else if(this.handler != null) {
                    // With no pending item, Radio250436ToastRunnable is posted instead of starting
                    // a lookup.
                    this.handler.post(new Radio250436ToastRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type from requestSetRingtone; type 3 again becomes ringtone
     * type 4. A grant needs a non-empty result whose first entry is 0 (PERMISSION_GRANTED). The
     * pending request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 1);
                }

                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 2);
                }

                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status picks the action: EXPANDED
     * re-expands, SAVED reloads with the 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio250436_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
     * it is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && ((this.trackInfoView) != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START action and player type 3; flag 1 is BIND_AUTO_CREATE, so
     * the service is created if it is not running. The three receivers use LocalBroadcastManager,
     * so they hear only broadcasts sent inside this process. The final sync does nothing until a
     * service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playbackType = PodcastPreferences.getPlayerType(this);
        if(!(this.serviceBound) && !(this.serviceBinding)) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playbackConnection, 1);
        }

        if(this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds, unregisters the three receivers and drops cached views so the next
     * start looks them up again and rewrites the title. The refresh progress is collapsed and the
     * pending-progress flag cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(this.playlistExpandable && !(Radio250436_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int bodyTextColor) {
        // -1 means no toolbar colour and leaves the controls background as it is; the body text
        // colour goes to applyThemeColor in either case, where -1 again means use the theme.
        if(baseColor != -1) {
            this.toolbarColor = baseColor;
            LinearLayout controls = ((LinearLayout)this.findViewById(R.id.music_controls));
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Reconciles cache records with the playlist on a worker thread and reports whether any record
     * changed. The activity field must be set before execute, since doInBackground dereferences
     * it. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio250436 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                CacheItem cacheItem;
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service holds another station's playlist, samePlaylist is false and
                    // the current-track steps further down are skipped for every row.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !(this.isCancelled()); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // For a tracked item: downloaded but with the file gone or caching not
                        // allowed, it is marked not downloaded. Not downloaded yet in state
                        // DOWNLOADED, the flag is set when the file exists, else the state resets
                        // to NONE.
                        if(this.activity.audioCacheService.isTracked(uri)) {
                            cacheItem = this.activity.audioCacheService.getItem(uri);
                            if(cacheItem.downloaded) {
                                if(!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if((cacheItem.state) == CacheItem.CacheState.DOWNLOADED) {
                                if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED item is requeued when downloads are allowed and it is
                            // downloadable and not live. A PLAYING or STREAMING mark on a row that
                            // is not the service's current track on this playlist becomes STOPPED.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if((item.isDownloadable()) && !(item.type.isLiveStream())) {
                                    this.activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if(!samePlaylist) {
                            continue;
                        }

                        if(!isCurrent) {
                            continue;
                        }

                        // The current row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused, and left as it is when stopped.
                        if((this.activity.audioService.isPlaying())) {
                            if((this.activity.audioService.isStreaming())) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        }
                        else {
                            if(!(this.activity.audioService.isPaused())) {
                                continue;
                            }

                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-file checks run.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !(this.isCancelled()); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.isTracked(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else if((cacheItem.state) != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                else if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list redraws only when a record changed and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if(!(this.isCancelled()) && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Returns at once while the service holds another station's playlist or none, so broadcasts
     * about other playback change nothing on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!(Radio250436.this.isStationPlaying())) {
                return;
            }

            if("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is an AudioService.PlaybackState name; valueOf throws
                // IllegalArgumentException on a name it does not know and NullPointerException on
                // null.
                String state = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
                intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time and seek bar to
                    // zero before playback starts.
                    case Preparing: {
                        if(audioService != null) {
                            Radio250436.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        Radio250436.this.updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Radio250436.this.setElapsedText("0:00");
                        break;
                    }
                    // Playing resyncs, which also restarts the one-second progress loop.
                    case Playing: {
                        Radio250436.this.syncPlaybackState();
                        Radio250436.this.updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        Radio250436.this.updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                    // Stopped resets the position and clears the title unless it is null or
                    // already the no_track text.
                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = ((SeekBar) (Radio250436.this.findViewById(R.id.seekbar)));
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Radio250436.this.setElapsedText("0:00");
                        Radio250436.this.updatePlayPauseButtons(false);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if((statusText) == null || (statusText.equals(Radio250436.this.getString(R.string.no_track)))) {
                            break;
                        }

                        Radio250436.this.setTrackTitle("");
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The list redraws after each state change so its rows follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION, default 0, moves the seek bar when one is cached and updates the
                // elapsed text in both branches.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio250436.this.setElapsedText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    Radio250436.this.setElapsedText(TimeFormatter.format(position));
                }
            }
            else if("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. A non-empty text arriving while the
                // service is stopped and the title holds something other than no_track blanks the
                // title instead.
                if(nowPlaying == null || (nowPlaying.length() == 0)) {
                    nowPlaying = Radio250436.this.getString(R.string.no_track);
                }
                else if(audioService != null && (audioService.getState()) == AudioService.PlaybackState.Stopped && ((statusText) != null) && !(statusText.equals(Radio250436.this.getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                Radio250436.this.setTrackTitle(nowPlaying);
            }
            else if(!("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)) && "com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored; an ERROR with a message shows that message as the
                // title.
                String errorMessage = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio250436.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * force repeat OFF and the saved shuffle mode, sync it into the service and redraw. NOT_LOADED
     * falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;
            String action = intent.getAction();
            // updateService is decided before the field is replaced, so the match test uses the
            // old playlist: the service is updated when it has no playlist or holds the one this
            // activity was showing.
            if("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(Radio250436.this.audioService != null) {
                    if((Radio250436.this.audioService.getPlaylist()) == null || (audioService.getPlaylist().matches(playlist))) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio250436.this.getPlaylistMode();
                Playlist loaded = Radio250436_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio250436.this.playlist = loaded;
                    Radio250436.this.playlist.repeatMode = repeatMode;
                    Radio250436.this.playlist.shuffleMode = shuffleMode;
                    Radio250436.this.syncServicePlaylist(Radio250436.this.playlist);
                    Radio250436.this.refreshPlaylistView();
                    // A loaded playlist is saved back to the file right away; the EXPANDED branch
                    // does not save, as the expand intents built by expandPlaylist already ask for
                    // a save after expanding.
                    Radio250436.this.savePlaylist();
                    if(updateService) {
                        Radio250436.this.audioService.setPlaylist(playlist);
                        Radio250436.this.audioService.playerType = 3;
                    }

                    Radio250436.this.syncPlaybackState();
                    if(Radio250436.this.audioService != null && (Radio250436.this.isStationPlaying()) && Radio250436.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio250436.this.expandPlaylist();
                return;
            }

            if("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio250436.this.audioService != null) {
                    if((Radio250436.this.audioService.getPlaylist()) == null || (audioService.getPlaylist().matches(playlist))) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio250436.this.getPlaylistMode();
                Playlist expanded = Radio250436_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Radio250436.this.playlist = expanded;
                    Radio250436.this.playlist.repeatMode = repeatMode;
                    Radio250436.this.playlist.shuffleMode = shuffleMode;
                    Radio250436.this.syncServicePlaylist(Radio250436.this.playlist);
                    Radio250436.this.refreshPlaylistView();
                    if(updateService) {
                        Radio250436.this.audioService.setPlaylist(playlist);
                        Radio250436.this.audioService.playerType = 3;
                    }
                }

                Radio250436.this.hideRefreshAction();
                return;
            }

            // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING changes the screen,
            // by hiding the refresh progress; a null status is ignored and an unknown one makes
            // valueOf throw.
            if(!("com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && "com.fennenix.colinde.craciun.Radio250436.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio250436.this.hideRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
}
