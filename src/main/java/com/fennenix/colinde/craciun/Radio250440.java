/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a separately running AudioService through start intents, while the bound service reference
 * is read for state and progress. The playlist comes either straight from the Radio250440 resource
 * arrays or, when those arrays call for expansion, from Radio250440_PlaylistManager, which loads,
 * expands and saves it in the background and answers with local broadcasts that
 * PlaylistManagerReceiver turns back into the playlist field. onStart binds the audio service and
 * registers three receivers, and onStop unbinds, unregisters them and saves the playlist, so
 * broadcast handling happens between those calls. Context-menu actions set sounds through a
 * write-settings then storage permission chain, share track text, manage the audio cache, or fetch
 * track info through progress dialog 3, which is then swapped for info dialog 2.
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
 * Activity that is also the click listener for the control buttons and the track click and
 * context-menu callback for PlaylistAdapter, which receives this instance three times when
 * refreshPlaylistView creates the adapter.
 */
public class Radio250440 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuCallback {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last background colour other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing so it survives
     * in the saved state under StatusText and can be compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected only clears serviceBound, so this reference is not dropped there.
     * Callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered with broadcastManager: onStart
     * creates and registers it only when the field is null, and onStop unregisters it and sets it
     * back to null, so repeated starts never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * When null, the download and delete context actions fall back to sending intents to
     * AudioCacheService, while cancel, reset-progress and CacheSyncTask do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; the task reads its activity field, which has to be set
     * before it runs.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, reset to 0 for each new lookup and restored after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of dialog 2: fillStationInfo writes them, onPrepareDialog
     * shows each non-empty one in its own section, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null from the context-menu request until
     * showTrackInfo, cancel, failure or destroy. A non-null value restored in onCreate counts as a
     * pending dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewUrl treats as already seen, so dialog 3 shows empty station info for it
     * instead of starting a stream lookup; volatile makes a write from another thread visible to
     * the UI thread. Saved under the key LastBad7Html.
     */
    volatile String lastRejectedUrl;
    /**
     * True when the resource arrays need expansion through Radio250440_PlaylistManager; it gates
     * loading on create and restart and saving on stop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it and may play track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands out its non-configuration instance and cleared on pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu is created or when refreshNeeded
     * is false and the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request rather than a running state: startRefreshAnimation sets it only when the
     * menu item does not exist yet, and onCreateOptionsMenu replays the animation when it finds it
     * true.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 should be on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown here; onServiceConnected swaps in the service's own instance when the two
     * match, so both then share current index and modes.
     */
    private Playlist playlist;
    private AudioCacheListener cacheConnectionState;
    /**
     * The view fields below are looked up lazily and cached; onStop clears trackTitleView and
     * seekBar so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it with ColorUtil.getAccentColor; ColorUtil.getName turns it into
     * the fallback share text.
     */
    int defaultIconRes = -1;
    /**
     * pendingRequestCode is the sound request kind 1 to 3 and pendingRequestType the playlist
     * position; -1 in either means nothing is pending. They outlive the permission dialogs and the
     * write-settings screen, and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Read from PodcastPreferences on each start; the intents sent here still pass player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message updates it instead of stacking.
     */
    private Toast toast = null;
    /**
     * ARGB colours; the 0xdf alpha gives mostly opaque white until applyThemeColors resolves the
     * theme.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers; only sharing starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blinker tick applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the activity's main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start so
     * recreation does not replay it; -1 means none, and consuming it resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback connection: on connect it adopts or seeds the service's playlist, refreshes the
     * controls and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a serviceReference whose get() gives the running AudioService; it
            // may yield null, which the later steps check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist is reconciled, using the field values at
            // connect time.
            updatePlaybackUi();
            // A paused service on this playlist makes the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it unless it matches this one; only
                // when the service's list is null or empty does this screen's list become the
                // service's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The service's instance replaces the local one, so index and state
                        // changes made by the service show in the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // Player type 3 and auto-play off are set each time this screen adopts or
                        // hands over a list.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the default auto-play of
                // track 0; both flags are cleared so a later rebind does not restart playback.
                // Either plays only when it cuts into no other audio.
                boolean canStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the track-0 auto-play below, since an explicit track
                    // was handled.
                    return;
                }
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
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Cache connection: records the AudioCacheService instance, selects audio_cache.dat and then
     * merges and deletes the per-screen cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250440_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the flag and cacheConnectionState but leaves audioCacheService
            // set.
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };
    /**
     * Toggles the elapsed-time view between VISIBLE and INVISIBLE on each tick; INVISIBLE keeps the
     * layout from jumping while the text blinks.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // The flag flips after it is applied, so with blinkVisible starting false the
                // first tick hides the text and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Re-posts itself every 1000 ms while the service reports playing and stops re-posting
     * otherwise, so it runs one last time after a pause or stop. A position of -1 means none is
     * known and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service nothing updates and the loop ends.
            if (audioService != null) {
                // With a seek bar the repost goes through the bar, otherwise through the time
                // view; both post to the main thread.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The bar receives -1 here; ProgressBar clamps values below its minimum,
                        // so it shows empty.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. With a title, any of artist, album and year are joined
     * in brackets after it, so title Song, artist Band, no album and year 1999 give Song (Band,
     * 1999); an item with a URL adds a space and its uri. Without a title the uri alone is used.
     * The result passes through the listening_to string even with empty track text.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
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
                    String text = title + " (";
                    if (hasArtist) {
                        String withArtist = text + artist;
                        // The album follows the artist only when present; a missing album leaves
                        // Band followed directly by the year.
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        // Album without artist gives Song (Album) or Song (Album, 1999).
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // hasUrl decides whether the uri is appended; the title is non-empty on this path,
                // so the space is added before it.
                trackText = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: fall back to the uri, leaving empty text when there is none.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * requestCode is the request kind (1 ringtone, 2 notification, 3 alarm) and position the
     * playlist index; both are kept in fields because the answer arrives later in a callback.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Stored before any branch so the dialog buttons, onRequestPermissionsResult and
        // onActivityResult can all finish or clear the same request.
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        // Without the grant, storage writes still need the user's consent.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation dialog comes first and its OK
            // sends the system request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system prompt; any other outcome drops the pending
                        // request so a later result is not applied to it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250440.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            // The request kind doubles as the permission request code, so
            // onRequestPermissionsResult maps 1, 2 and 3 back to the action and runs it with
            // pendingRequestType.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: act at once, mapping kind 3 to sound type 4 since the types
        // used are 1, 2 and 4.
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        // Cleared after acting so the same request cannot run a second time.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds a saved playlist file may have and still be
     * loaded; callers pass 86400000 (24 hours) or 0 to force a reload.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The LOAD intent goes to Radio250440_PlaylistManager with the playlist file name and age
        // limit; PlaylistManagerReceiver later hears PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
        // which triggers expandPlaylist.
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.LOAD", null, this,
                Radio250440_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250440_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a lookup result and swaps the progress dialog for the info dialog. The task fields
     * are cleared first; the dialog calls are posted to handler so they run on its thread whatever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) drops the cached progress dialog so the next request builds
                    // and prepares a fresh one.
                    removeDialog(3);
                    fillStationInfo(audioItem, trackInfo);
                    // New info opens at the top; only a restore keeps an older scroll offset.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to the local and the service playlist (which may be one object), then saves
     * its name under PLAYLIST_MODE, where getPlaylistShuffleMode reads it first. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next read sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and stores its name under
     * REPEAT_MODE. Playlists built or loaded in this class get RepeatMode.OFF regardless of this
     * stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills the track info fields from the station metadata of a live stream.
    private void fillStationInfo(AudioItem item, TrackInfo2 info) {
        String stationText;
        // TrackInfo2.empty() is compared by identity; it marks no station data and leads to the
        // plain branch.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators and
            // then the song title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds five lines joined by the platform line separator: online or offline, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            stationText = new StringBuilder()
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
            stationText = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides their sections for a
        // station.
        trackInfoShoutcast = stationText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by which; cancelling the dialog
     * goes to the cancel listener, so each way out reaches one of the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing and the service is on this screen's playlist;
     * otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            // Looked up once and cached; null when the layout lacks the button.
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
     * False without the cache service or with a null or empty path; otherwise checks the file at
     * the path the service maps it to.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL other than lastRejectedUrl; a null URL gives false, and while
     * lastRejectedUrl is null every non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastRejectedUrl);
    }

    /**
     * Stores the request like requestStoragePermission, then asks the user to allow system
     * settings writes. OK opens the platform's write-settings page for this package with request
     * code 50, and onActivityResult resumes with the storage step if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    // Brings the service's playlist in line with the given one and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list is identical to the playlist field, no index recovery is
                // needed, only the state copy below.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service holding some other list keeps it; the new list is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when its item is the same as
                    // the service's current item; otherwise the current item is found in the new
                    // list, first as the same item and then by uri. A current item that was at
                    // index 4 and sits at 2 after a reload yields 2.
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
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a list, so the
                // new list shows paused or playing correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, which then starts using the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages.
     */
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
     * A colour of -1 means take the text colour from the toolbar_theme attribute; if that
     * attribute is absent textColor keeps its last value. The accent comes from the same theme's
     * secondary colour with textColor as fallback, then the play, pause and stop icons are tinted
     * and the title and time text coloured.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * position is the playlist index and type the RingtoneManager type (1, 2 or 4); checks run from
     * storage to playlist to item so each failure shows its own message.
     */
    private void setRingtone(int position, int type) {
        // mounted is Environment.MEDIA_MOUNTED; any other state, such as removed or read-only,
        // stops here with a message naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // Out-of-range positions become a null item and the could-not-get-item message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used as a sound; the message names the type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only type 1 needs a phone; notification and alarm sounds are allowed on
                    // devices without telephony.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // type; it answers with RINGTONE_SET or ERROR, which SetRingtoneReceiver
                    // listens for.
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

    /**
     * Looks the view up lazily and does nothing if the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index first so the adapter and service both see the new track; nothing is
     * sent if the adapter has no item at position or the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even if the adapter check below fails.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapterObj = (PlaylistAdapter) recyclerView.getAdapter();
        // Needs both an adapter item at position and a service reference; otherwise only the index
        // moves.
        if ((adapterObj != null ? adapterObj.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi reload the title from the service,
            // since it sets the title only when this view is null.
            trackTitleView = null;
            // Without a binding, the UI refresh comes later from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                // The service is created if it is not running.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is set first so it is kept even when the view is missing.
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

    /**
     * Maps sound type 4 to alarm sound, 1 to ringtone and 2 to notification sound; any other type
     * throws IllegalArgumentException.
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

    private static String getAnalyticsEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a background expansion: a PlaylistExpander with this screen's path, AUTOMATIC
     * expansion, the saved shuffle mode and repeat OFF is built and registered as the manager's
     * current playlist, then the EXPAND intent carries the four resource array ids, the file name
     * and a save-after flag. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, later stops the
     * refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250440_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250440/radio_playlist_886536_340820_250440";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Registered before the intent is sent; the receiver later reads the result back through
        // getCurrentPlaylist.
        Radio250440_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250440_track_files);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250440_track_titles);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250440_track_descriptions);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250440_track_types);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250440_playlist.json");
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Gives the adapter the current playlist, restores the saved first visible row, then runs
     * auto-play the same way as onServiceConnected. It returns early without a RecyclerView, and
     * auto-play runs only when both playlist and service exist, otherwise it waits for the
     * connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, track click
            // listener and context-menu callback.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250440));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState; 0 when absent scrolls to the top.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on another list;
                // a list already playing here is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Clearing the track index here and autoPlayPending below makes auto-play a
                // one-time action.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing pending: leave the flags untouched and finish.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * All player preferences live in one private file whose name is fixed rather than tied to this
     * class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE name, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name unknown to ShuffleMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row under listIndex, plus the playlist's player state
     * name and current index; does nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is saved as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True whenever the service holds a playlist matching this one, whether or not audio is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the time view back to VISIBLE since the blinker may stop on a hidden tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // phone is the TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in refreshSpinning so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Zeroes the seek bar if present and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears any recorded pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the controls only while the service holds this playlist. With a current track it
     * shows the time and, if playing, schedules progressUpdater; without one it shows 0:00. The
     * title is set only when the cached title view is null, which playTrack and onStop arrange.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the playlist with Radio250440_PlaylistManager and starts a SAVE to the playlist
     * file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.action.SAVE", null, this,
                Radio250440_PlaylistManager.class);
        intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250440_playlist.json");
        Radio250440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id the action, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Out-of-range positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the check in setRingtone.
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
        return getString(R.string.Radio250440_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen's request code. On return the grant is checked again: if
        // given and a request is still stored, the storage step runs with it; if refused, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and asks it to play the current index, 0 without
        // a playlist. Pause and stop just send their actions. Prev and next go to the service when
        // it holds this list, else only move the local index. Shuffle and repeat cycle modes.
        // Without a service, play, pause and stop do nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Service on another or no list: the step moves only the local index and
                    // redraws the rows, so nothing plays.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, so a
                    // saved preference wins over the playlist field.
                    if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
                    // it starts from OFF.
                    Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateTrackContextMenu and the group
        // id the action. Once position is not -1, every path returns true except unknown groups,
        // which go to super.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            // Group 6, track info, is handled in the else branch after the switch.
            if (group != 6) {
                Intent intent = null;
                boolean handled = false;
                outer: switch (group) {
                    // Groups 1 to 3 first need write-settings access, then storage access; both
                    // steps keep the kind and position in the pending fields.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, position);
                                return true;
                            }
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, position);
                                return true;
                            }
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, position);
                                return true;
                            }
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String trackText = buildTrackText(audioItem);
                                    // buildTrackText wraps its text in listening_to, so the
                                    // fallback applies only when that formatting yields an empty
                                    // string.
                                    String shareText = trackText.length() == 0
                                            ? getString(R.string.listening_to,
                                            ColorUtil.getName(this, defaultIconRes)) : trackText;
                                    // Plain-text ACTION_SEND with the share line in EXTRA_TEXT.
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
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            switch (group) {
                                // Download and then play: a PendingIntent to play this track in
                                // AudioService, carrying playlist id, manager prefix, title and a
                                // nested PendingIntent that reloads the playlist file, goes to the
                                // cache service or rides on a DOWNLOAD intent.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            // Distinct request codes from IdGenerator keep the
                                            // play and load PendingIntents from replacing each
                                            // other.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", position);
                                            playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio250440_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio250440_PlaylistManager.createLoadIntent(this,
                                                    "Radio250440_playlist.json");
                                            playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (pendingIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                                    // This break leaves only the inner switch, reaching
                                                    // the analytics calls and return true.
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    // break outer skips to the final return true, so an unsuitable
                                    // item still counts as handled.
                                    break outer;
                                // Queue a download without playback; live streams and items that
                                // are not downloadable are skipped.
                                case 12:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Cancel needs the connected cache service; there is no intent
                                // fallback.
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null) {
                                            audioCacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Both groups play the track at position.
                                case 14:
                                case 15:
                                    playTrack(position);
                                    break;
                                // Pause and stop act only when the service holds this list and
                                // position is its current index.
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                // Reset progress: stops playback first when position is the
                                // current track of this list, then sets the cached progress for
                                // its uri to 0; the rows redraw when a change was made.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.stopPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                            }
                                            handled = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(position), 0);
                                            handled = true;
                                        }
                                        if (handled) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Delete the cached file through the service, or with a DELETE
                                // intent when it is not connected.
                                case 19:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                // Track info: stores the item and shows dialog 3, whose onPrepareDialog starts the
                // lookup.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250440_activity_title);
        // The controls stub is replaced by radio_controls; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own id, so the controls are found by their own ids
            // below.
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
        // The layout must contain the recycler view; it is configured here directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultIconRes == -1) {
            defaultIconRes = ColorUtil.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Restores the dialog and refresh state written by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastRejectedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts like a showing dialog when the playlist age is
            // chosen below.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from a notification never auto-plays track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading, an expandable playlist is loaded from file in the
        // background and a plain one is built at once from the resource arrays; otherwise the
        // running load reports back by broadcast, and only the refresh flags and spinner are set.
        if (!Radio250440_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250440_track_types,
                    R.array.Radio250440_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted; with the info
                // dialog showing or pending, 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250440/radio_playlist_886536_340820_250440";
                // The fixed list takes files, titles, descriptions and types from the resource
                // arrays.
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio250440_track_files,
                        R.array.Radio250440_track_titles,
                        R.array.Radio250440_track_descriptions,
                        R.array.Radio250440_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter can show it immediately.
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start derives them from the
            // resources.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250440_track_types,
                        R.array.Radio250440_track_files);
            }
            if (Radio250440_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // Recorded once per creation.
            displayRotation = display.getRotation();
        }
        // -1 resolves the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, filled later in onPrepareDialog; dialog 3 is an indeterminate
        // progress dialog shown during a lookup.
        switch (id) {
            case 2:
                // Inflated with no parent because the AlertDialog attaches it through setView; the
                // reference is kept for onPrepareDialog and onSaveInstanceState.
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
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup, clears the
                    // pending item and removes the dialog so a later request builds a new one;
                    // with no task running it does nothing.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon; otherwise the item is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set; a recorded start request is
        // replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and drops the service and pending-item references before the base
        // teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView restores it
                // when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Prefers the service's now-playing text, unless it is the no_track
                    // placeholder, plus the current item's uri; without a current service track it
                    // uses the playlist's current item; an empty result falls back to listening_to
                    // with the ColorUtil name.
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            ColorUtil.getName(this, defaultIconRes)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // handled stays false, so super.onOptionsItemSelected also receives these items after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent only with a service but counts as handled either way.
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
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section is shown with its heading and divider when its text is non-empty
        // and set to GONE otherwise. The saved scroll offset is reapplied by posting to the
        // ScrollView so it runs after layout, and only when a description is shown.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup that fits the item: a stream task for a live stream with
            // a new URL, empty info for an already rejected stream URL, an asset task for packaged
            // files and a station-info task for the rest. Without an item a toast runnable is
            // posted.
            final AudioItem radio = pendingTrackInfoItem;
            if (radio != null) {
                if (radio.type.isLiveStream()) {
                    if (isNewUrl(radio.uri)) {
                        pendingTrackInfoItem = radio;
                        Radio250440StreamListener streamListener = new Radio250440StreamListener(this, radio);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{radio.uri});
                        return;
                    }
                    // A rejected URL skips the network and shows only the item's own title and
                    // description.
                    showTrackInfo(radio, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = radio;
                Radio250440TrackInfoCallback infoListener = new Radio250440TrackInfoCallback(this, radio);
                if (radio.isAsset()) {
                    AssetInfoTask assetInfo = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfo;
                    try {
                        String url = radio.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // so folder tracks and uri a.mp3 give tracks/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio250440ResetRunnable(this, radio));
                        }
                        return;
                    }
                }
                ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoListener);
                trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(new String[]{radio.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio250440ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request kinds from requestStoragePermission; a grant runs
        // setRingtone with the stored position and the matching type 1, 2 or 4. The pending
        // request is cleared on every path, including other codes.
        switch (requestCode) {
            case 1:
                // An empty result array means the prompt was dismissed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync: an EXPANDED status starts a new expansion, SAVED
        // reloads a file up to 24 hours old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Radio250440_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so a restore without the key leaves it null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastRejectedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh and expansion flags let onCreate skip re-deriving them and onCreateOptionsMenu
        // restart the spinner.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and BIND_AUTO_CREATE; serviceBinding guards against a second
        // bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter audioFilter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen's action prefix.
            IntentFilter playlistFilter = new IntentFilter("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Fills the controls from an already bound service; a new binding updates them in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless a save is already running.
        if (playlistExpandable && !Radio250440_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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
        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and drops any pending start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour; the foreground colour is applied in any case, and -1
        // there resolves the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager results: a loaded or expanded list replaces the local one, gets
     * repeat OFF and the saved shuffle mode, is synced to the service and shown; a failed load
     * starts an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceFollows = false;
            if (loaded) {
                // Whether the service should follow is decided before playlist is replaced, so the
                // match is against the old list; a service with no list also follows.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    serviceFollows = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio250440_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's index and state before the
                    // adapter is refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back at once.
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blinking resumes if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved list: build it by expansion.
            if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load except the save, since the EXPAND intent already asked for one;
            // the spinner stops here.
            if ("com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    serviceFollows = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist expandedPlaylist = Radio250440_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on, and only ERROR_EXPANDING stops the spinner; a null status or
            // other statuses change nothing.
            if (!"com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.colinde.craciun.Radio250440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service
     * holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
                intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and a zeroed time, with the service's
                    // now-playing text as title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it is the
                    // no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes time, the progress loop and the buttons.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row shows its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; text arriving while stopped blanks the title unless
                // it already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions, ERROR shows its message in the title when one is given.
            if (!"com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with files on storage and,
     * when a service is known, with what is playing; it returns whether anything changed so
     * onPostExecute redraws. The activity field has to be set before execute, as doInBackground
     * reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download permission are read once per run.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, items are compared with
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early when cancelled, keeping the changes already made.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Marked downloaded but storage is unavailable or the file is
                                    // gone: the flag is cleared.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are handed to the service again when downloads
                                // are allowed, unless the item is a live stream or not
                                // downloadable.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // it is.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled with the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the rows only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
