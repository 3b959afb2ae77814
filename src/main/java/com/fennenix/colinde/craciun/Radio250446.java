/*
 * Shows a list of radio stations and drives the shared AudioService for it. In onCreate the list
 * is either built at once from the string arrays or requested from Radio250446_PlaylistManager by
 * a start intent, and the manager's reply comes back as a local broadcast that
 * PlaylistManagerReceiver turns into the new playlist, hands to the service and shows. The service
 * is bound in onStart; on connect the service either adopts this screen's list or this screen
 * adopts the service's matching one, and autoPlay may start a track. AudioServiceReceiver mirrors
 * the service's state, position and now-playing text into the controls, but only while the service
 * plays this list. A context-menu pick opens dialog 3, whose preparation starts a lookup task, and
 * the result reaches dialog 2 through showTrackInfo; onStop saves the list, unbinds and
 * unregisters both receivers.
 */
package com.fennenix.colinde.craciun;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen of the eleventh station list. It shows the stations its playlist manager
 * loads or expands, drives the shared AudioService, and shows track info through its four helpers
 * (Radio250446StreamListener, Radio250446TrackInfoCallback, Radio250446ResetRunnable,
 * Radio250446ToastRunnable).
 */
public class Radio250446 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback {
    /**
     * Command actions for the manager are this prefix plus a verb: "LOAD", "EXPAND" or "SAVE".
     */
    private static final String MANAGER_ACTION = Radio250446_PlaylistManager.getActionPrefix() + "action.";
    /**
     * The manager's replies use this prefix plus a name such as "PLAYLIST_LOADED";
     * PlaylistManagerReceiver matches the full strings built the same way.
     */
    private static final String MANAGER_BROADCAST = Radio250446_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Extra keys are this prefix plus a name such as "FILENAME" or "STATUS", so the strings sent
     * and read must stay equal to the ones the manager uses.
     */
    private static final String MANAGER_EXTRA = "com.fennenix.colinde.craciun.PlaylistManager.extra.";
    /**
     * The one file name passed on load, expand and save, so a list saved after expanding is the
     * one later loads read back.
     */
    private static final String PLAYLIST_FILE = "Radio250446_playlist.json";
    private static final String PLAYLIST_PATH = "Radio250446/radio_playlist_886536_340820_250446";
    /**
     * Service extras such as "TRACK_INDEX", "PLAYER_TYPE" and "STATE" are this prefix plus the
     * name.
     */
    private static final String AUDIO_EXTRA = "com.fennenix.colinde.craciun.extra.";
    /**
     * Service broadcasts are this prefix plus a name; onStart registers four of them for
     * AudioServiceReceiver.
     */
    private static final String AUDIO_BROADCAST = "com.fennenix.colinde.craciun.broadcast.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day: the age limit for a saved list loaded in
     * onCreate and onRestart.
     */
    private static final long MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so every instance shares it; read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The text last given to setTrackTitle; kept in instance state and compared with the no_track
     * placeholder when the service stops.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy; most callers check it for null
     * because clicks, menu items and broadcasts can come before the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll.
     */
    private View trackInfoView;
    /**
     * Captured from the open dialog in onSaveInstanceState, restored by a posted scrollTo in
     * onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by fillTrackInfo, saved and restored across recreation, and
     * shown by onPrepareDialog for dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set before showDialog(3), cleared when the result
     * shows or the lookup is cancelled, and saved as a parcelable so onCreate can tell that track
     * info was in use.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so cancelling dialog 3 or destroying the screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml to skip the status-page lookup for this uri; saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open; OK and cancel clear it, and onCreate reads it to
     * pick the load age.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays need the manager's expansion; decides load or build in onCreate,
     * and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set only for an expandable list.
     */
    private boolean needRefreshAction;
    /**
     * True when a spinner was asked for before the menu existed, so onCreateOptionsMenu starts it;
     * saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the list cannot
     * be refreshed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set only on a fresh start not opened from the notification; asks autoPlay to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * A track index from the launch extra "AutoPlayTrack", or -1 for none; it beats
     * autoPlayPending.
     */
    private int autoPlayIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Either a list built or loaded here, or the service's own object once it matches; in the
     * second case both share one current index.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read in onCreate; share uses it for the text when there is nothing else to share.
     */
    private int accentColor = -1;
    /**
     * serviceBound is true between connect and unbind; bindRequested stops onStart and playTrack
     * from binding a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Toggled on each blinker tick to flip the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's serviceReference; the null checks below
            // cover a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Acts only if the service already plays this list.
            updatePlaybackUi();
            // A pause reached before binding sends no new state broadcast to this screen, so the
            // blinker is started here.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                // A service already on this station's list is adopted, so both sides share one
                // object and one current index; otherwise an empty service takes ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by ours; a list from another screen
                // that does not match is left alone, so its playback goes on.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type 3 is set with every hand-over in this class and
                        // sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlay returns unless both the playlist and the service exist; it is also
                // called from refreshList, so whichever of the two arrives second starts the
                // requested track.
                autoPlay();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; onStop then skips unbindService.
            serviceBound = false;
        }
    };

    // Flips the time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // currentTimeView is null only before onCreate finds it; a tick then does nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The next tick shows what this one hid, so the label blinks at the blinker's
                // rate.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Shows the position once a second, and posts itself again only while the service plays.
    private Runnable progressUpdater = new Runnable() {
        // Started by updatePlaybackUi while the service plays, and stops by itself once the
        // service no longer plays.
        @Override
        public final void run() {
            if (audioService != null) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Reposts on the time view, so removeCallbacks on the same view in
                    // updatePlaybackUi cancels it.
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The share text: "title (artist, album, year) uri", leaving out empty parts and the uri of
     * items that have none; the uri alone when there is no title.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Morning", artist "Ana", album "", year "2001" gives "Morning (Ana,
        // 2001)", plus " " and the uri when hasUrl is true.
        String description = "";
        if (item.title != null && item.title.length() > 0) {
            description = item.title;
            String details = "";
            for (String part : new String[]{item.artist, item.album, item.year}) {
                if (part != null && part.length() > 0) {
                    // The first non-empty part goes in bare, each later one after ", ".
                    details += details.length() > 0 ? ", " + part : part;
                }
            }
            if (details.length() > 0) {
                description += " (" + details + ")";
            }
            if (item.hasUrl()) {
                description += " " + item.uri;
            }
        } else if (item.uri != null) {
            description = item.uri;
        }
        // The result is always wrapped in the listening_to format string, even when the
        // description is empty.
        return getString(R.string.listening_to, description);
    }

    /** Asks the manager for the saved playlist; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. */
    private void loadPlaylist(long maxAge) {
        // The explicit manager class routes the intent to that service; the intent carries no data
        // uri.
        Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Radio250446_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // onCreate passes 0 while track info is in use and MAX_AGE_MILLIS otherwise.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager expands the station list of the arrays and saves it; the seed playlist goes to
     * it through setLoadedPlaylist. PLAYLIST_EXPANDED stops the spinner started here.
     */
    private void expandPlaylist() {
        // The application context is used here, while load and save use the activity.
        Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(),
                Radio250446_PlaylistManager.class);
        // The seed list is put in the manager's static slot before startService, so it is there
        // when the manager handles EXPAND.
        Radio250446_PlaylistManager.setLoadedPlaylist(newExpander().build());
        // The manager gets the resource ids of the four string arrays, not their contents.
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio250446_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio250446_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio250446_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio250446_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The expanded list is written to PLAYLIST_FILE, which later loads read.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING arrives.
        startRefreshProgress();
    }

    /**
     * Hands our current list to the manager through the same static slot before SAVE; onStop calls
     * this only while the manager is neither saving nor expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Radio250446_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        Radio250446_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call builds a new expander with automatic expansion, the stored shuffle mode, repeat
     * off and this class name as owner.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /**
     * Called from the stream listener on the main thread; the dialog work is posted so that the
     * progress dialog, which is being prepared, can be removed.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The two fields are cleared at once; the dialogs change only in the posted step.
        clearTrackInfo();
        prepareTrackInfoDialog();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog drops the progress dialog so the next showDialog(3) builds a new
                // one and runs onPrepareDialog again.
                removeDialog(3);
                fillTrackInfo(item, info);
                updateTrackInfoViews();
                showingTrackInfo = true;
                // showDialog(2) reaches onPrepareDialog, which shows the fields set by
                // fillTrackInfo.
                showDialog(2);
            }
        });
    }

    /** The lookup is over, so there is no task left to cancel. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** A fresh result opens at the top; only a restored dialog keeps its scroll. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The item is shown, so there is no pending lookup to restart after recreation. */
    void prepareTrackInfoDialog() {
        trackInfoItem = null;
    }

    /**
     * The status page of a live station; only the shared TrackInfo2.empty() means "no status",
     * and then only the item's title and description show.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // The check is by identity, so only that shared instance counts as no status, whatever
        // another info object holds.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line breaks,
            // then "Tune"; an empty song title leaves "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status reads as online; the listener, peak, max and bitrate lines follow,
            // one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // A station has no artist, album or year, so these are emptied and showSection hides their
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** A uri other than the last one without a status page. */
    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so onPrepareDialog shows the item without a lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Applied to our playlist and to the service's, which may be another object; persisted. */
    private void setShuffleMode(Playlist.ShuffleMode mode) {
        // Both objects are set because the service may hold a different list object from ours.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        // commit writes the preference synchronously; newExpander and the manager receiver read it
        // back through getShuffleMode.
        getAudioPreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
    }

    /** The stored shuffle mode, sequential when none is stored. */
    private Playlist.ShuffleMode getShuffleMode() {
        // valueOf throws IllegalArgumentException for a stored string that names no constant.
        return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * The service gets the mode through setRepeatMode and our list through its field; the name is
     * stored as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getAudioPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
    }

    private SharedPreferences getAudioPreferences() {
        // One private preference file holds both the shuffle and the repeat mode.
        return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", MODE_PRIVATE);
    }

    /** Pause shows instead of play only while the service plays this playlist. */
    private void updateControls(boolean playing) {
        // Example: the service plays another screen's list, so playing is true but showPause is
        // false and play stays visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands a loaded playlist to the service. When the service plays the same station from
     * another object, the new list keeps its current track, found by index, item or uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When isIdentical reports the service's list and ours as one, the current index is
            // not searched; only the player state is copied.
            if (!servicePlaylist.isIdentical(playlist)) {
                // A list from another screen is left in place, and the service is not given ours.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                AudioItem current = audioService.getCurrentItem();
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when its slot holds the current item; otherwise
                // the new list is searched by item, then by uri. Example: the service says index 2
                // but the current item sits at 5 in the new list, so 5 is used; if both searches
                // fail, -1 is set.
                if ((index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), current)) && current != null) {
                    index = newPlaylist.indexOf(current);
                    if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                    }
                }
                newPlaylist.setCurrentIndex(index);
            }
            // The new list carries the service's playback state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * The text color comes from the toolbar theme unless one is given (-1 for none).
     */
    private void applyColorTheme(int textColor) {
        // -1 means no color was given, so the toolbar theme's text color is looked up.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves the controls' colors as they are.
            if (themeId == 0) {
                return;
            }
            textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
        }
        // SRC_IN tints the play, pause and stop icons with the text color.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            ((ImageView) findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ((TextView) findViewById(R.id.track_title)).setTextColor(textColor);
        ((TextView) findViewById(R.id.time_current)).setTextColor(textColor);
    }

    /**
     * The seek bar gets the raw value, -1 included.
     */
    private void showPosition(int position) {
        // -1 means the service has no position.
        seekBar.setProgress(position);
        // TimeFormatter formats the position; -1 shows "0:00".
        currentTimeView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
    }

    /**
     * Plays a track of this playlist; without a binding yet, the UI is refreshed once the service
     * connects.
     */
    private void playTrack(int index) {
        // The index is set on the list first, so the service starts from it when it gets the list.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An index with no item in the adapter, or no service yet, plays nothing.
        if (adapter != null && adapter.getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", index);
            // The play intent goes to the service's own class with the chosen track index.
            startService(intent);
            // Dropping the cached title view lets updatePlaybackUi show the new now-playing text.
            trackTitleView = null;
            // Binding with the same intent lets onServiceConnected refresh the UI once the
            // connection exists.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A track asked for by the launch intent wins over the auto-play of track 0 on a fresh start.
     * Either plays only when it cuts into no other audio: the service is stopped, or paused on
     * another playlist. Each request is used once.
     */
    private void autoPlay() {
        // Returns unless there is a list, a service and a request.
        if (playlist == null || audioService == null || (autoPlayIndex < 0 && !autoPlayPending)) {
            return;
        }
        // && binds tighter than ||: play when the service is stopped, or when it is paused on a
        // list that does not match ours.
        if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
            // Example: autoPlayIndex 4 plays track 4; -1 with autoPlayPending plays track 0.
            playTrack(autoPlayIndex >= 0 ? autoPlayIndex : 0);
        }
        // Both requests are cleared even when nothing played, so a later connect or refresh does
        // not start a track.
        autoPlayIndex = -1;
        autoPlayPending = false;
    }

    private void setTrackTitle(String title) {
        statusText = title;
        // The view is cached; onStop and playTrack set it to null, which also lets
        // updatePlaybackUi write the now-playing text again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(title);
    }

    /** Shows the playlist, creating the adapter on first use, and restores the scroll position. */
    private void refreshList() {
        // The first call creates the adapter with this screen as click listener and context-menu
        // callback; later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250446));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Scrolls to the row saved by savePosition in the activity's own preferences, 0 when none
        // is stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
        autoPlay();
    }

    /** The first fully visible row (0 for none), which refreshList scrolls back to. */
    private void savePosition() {
        // NO_POSITION, no fully visible row, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit()
                .putInt("listIndex", position == RecyclerView.NO_POSITION ? 0 : position).commit();
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a list; otherwise matches decides.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** The spinner sits on the refresh item; before the menu exists it waits for it. */
    private void startRefreshProgress() {
        // Expands the refresh item into its spinner when the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // True only when there is no item yet, so onCreateOptionsMenu starts the spinner later.
        refreshInProgress = refreshMenuItem == null;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a later menu build starts no spinner.
        refreshInProgress = false;
    }

    /** Acts only while the service plays this playlist, so another screen's playback is left alone. */
    private void updatePlaybackUi() {
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // Only when the cached view was dropped, so a title set since then by a
                    // broadcast is not overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                showPosition(audioService.getPosition());
                if (audioService.isPlaying()) {
                    // Removing before posting keeps a single progress loop running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // No current track shows 0.
                showPosition(0);
            }
            // Updates the play and pause buttons in both branches.
            updateControls(audioService.isPlaying());
        }
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Empty text falls back to listening_to filled with ColorUtil.getName of the accent color.
        intent.putExtra(Intent.EXTRA_TEXT, text.length() == 0
                ? getString(R.string.listening_to, ColorUtil.getName(this, accentColor)) : text);
        // ACTION_SEND with plain text is started without a chooser.
        startActivity(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Positions without an item add no menu entries.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            // The item id is the track position, read back in onContextItemSelected.
            menu.setHeaderTitle(item.title);
            // Group 6 and group 4 are the ids onContextItemSelected tells apart; the item id
            // carries the position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250446_activity_title);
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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is asked of the shared static helper with "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        // Clicks before the service connects do nothing.
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Resends our playlist, so the service plays this list even if it held another.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays the list's current index, or 0 without a list.
            intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            // The player type goes with this intent too, unlike the play intent in playTrack.
            intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
            startService(intent);
        } else if (id == R.id.pause) {
            // Pause and stop go to the service's own actions.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /** Group 4 shares the track, group 6 shows its info; the item id is the track position. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        // Other groups go to the superclass.
        if (groupId != 4 && groupId != 6) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the position set in onCreateTrackContextMenu.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            // A missing playlist or a stale position shows an error toast.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (groupId == 4) {
            share(describeTrack(item));
        } else {
            // Showing dialog 3 starts the lookup in onPrepareDialog.
            trackInfoItem = item;
            // trackInfoItem is set before showDialog(3), because onPrepareDialog reads it.
            showDialog(3);
        }
        return true;
    }

    /**
     * Waits for the manager when it is busy (its broadcast brings the playlist), else asks it to
     * load the saved list, or builds a list that needs no expanding from the arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250446_activity_title);
        // The stub is replaced by the radio controls, which must exist before the buttons are
        // looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_VIEW id as the inflated id, the inflated layout keeps its own id.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows changing does not resize the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        accentColor = ColorUtil.getAccentColor(this);
        // True when a dialog was open or a lookup was pending before recreation.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launch extra counts only on a fresh start; a recreation asks for no track.
        autoPlayIndex = savedInstanceState == null ? getIntent().getIntExtra("AutoPlayTrack", -1) : -1;
        // Track 0 plays only on a fresh start, not when opened from the playback notification.
        autoPlayPending = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);
        // A busy manager gets no new request; its broadcast brings the list.
        if (Radio250446_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out from the arrays; after recreation they
                // come from saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250446_track_types, R.array.Radio250446_track_files);
            }
            // Only an expand shows the spinner, matching expandPlaylist.
            if (Radio250446_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250446_track_types,
                    R.array.Radio250446_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or fetched, any saved list will do.
                loadPlaylist(gettingTrackInfo ? 0L : MAX_AGE_MILLIS);
            } else {
                // A list that needs no expanding is built from the four arrays at once and shown
                // without the manager.
                playlist = newExpander().addTracks(this, R.array.Radio250446_track_files,
                        R.array.Radio250446_track_titles, R.array.Radio250446_track_descriptions,
                        R.array.Radio250446_track_types).build();
                refreshList();
            }
        }
        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // -1 takes the text color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the track info; dialog 3 is the progress of the lookup, and cancelling it
     * cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is inflated once for each created dialog and kept for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Closing by back or by OK both clear the flag, so a recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(closed).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The dialog shows no amount, since the lookup reports none.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // After the lookup has ended there is nothing to cancel.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next lookup build a new one.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        // Share is always shown on the toolbar with its own icon.
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        // Only an expandable list can be refreshed; a spinner asked for earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // A list that cannot be refreshed loses the item, so startRefreshProgress has nothing
            // to expand.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A cancelled lookup calls back nothing into the destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the reference makes later callers find no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The position is saved before expanding, so refreshList scrolls back to it when
                // the new list arrives.
                savePosition();
                expandPlaylist();
                return true;
            // Each mode item goes to setRepeatMode or setShuffleMode, which also store the choice.
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                return true;
            case R.id.share:
                // What the service plays (but not the no_track placeholder) and its uri, else our
                // current track.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        // A space goes before the uri only after some text; example: now playing
                        // "Tune" with a url gives listening_to filled with "Tune", a space, then
                        // the uri.
                        text += (text.length() > 0 ? " " : "") + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentItem() != null) {
                    // Without a current service track, our list's current item is described
                    // instead.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Empty text is replaced in share.
                share(text);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    // Does nothing before the service connects.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list reopens at the same row.
        savePosition();
    }

    /**
     * Dialog 2 shows the sections that have text. Dialog 3 starts the lookup each time it is
     * prepared: the status page of a live station, the tags of a bundled or remote track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Acts only while the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);
                // Posted, so the scroll runs after the new text is laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // A local copy, so the task keeps the item even if the field changes.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // No item: a toast runnable is posted and no lookup starts.
                handler.post(new Radio250446ToastRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A station known to have no status page is shown at once without one.
                if (isNewHtml(item.uri)) {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio250446StreamListener(this, item));
                    // The task is stored before execute, so cancelling dialog 3 can reach it.
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    // A uri already known to have no status page, or a null uri, shows the item at
                    // once with the shared empty info.
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(new Radio250446TrackInfoCallback(this, item));
                trackInfoTask = assetInfoTask;
                try {
                    // Bundled tracks lie in the playlist's folder.
                    String folder = playlist != null ? playlist.folder : null;
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                    // folder opens the uri alone.
                    assetInfoTask.execute(getAssets().openFd(
                            folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // When the asset cannot be opened, a reset runnable for the item is posted
                    // instead of the lookup.
                    e.printStackTrace();
                    handler.post(new Radio250446ResetRunnable(this, item));
                }
            } else {
                // Items that are neither live streams nor assets are looked up by uri.
                ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Radio250446TrackInfoCallback(this, item));
                trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(item.uri);
            }
        }
    }

    // A section of the track info dialog: heading, line and text show only with some text.
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, line and text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Back on an expandable list, the step the manager last reached runs again: expand after
     * EXPANDED, load (up to a day old) after SAVED.
     */
    @Override
    protected void onRestart() {
        // Runs only when the screen comes back from stopped, not on the first start.
        super.onRestart();
        if (playlistExpandable) {
            // Other statuses do nothing here.
            PlaylistStatus status = Radio250446_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending, so onCreate reads null otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the last
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These three flags let onCreate skip reworking them after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds once per start; BIND_AUTO_CREATE creates the service when it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this,
                    AudioService.class);
            // The start intent carries the same player type as the play intents.
            serviceIntent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "POSITION_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "ERROR");
            // The default category is added so broadcasts sent with it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Local broadcasts stay inside this app.
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
            filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Before the service connects this does nothing; onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when the manager is idle, so a running load or expand is not overlapped.
        if (playlistExpandable && !Radio250446_PlaylistManager.isSavingOrExpanding(this)) {
            // The list is handed over before unbinding, while the field still holds it.
            savePlaylist();
        }
        if (serviceBound) {
            // Unbinds only if bound; bindRequested is reset with it.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            // Both receivers are removed, so a stopped screen gets no broadcasts; onRestart reruns
            // the manager's last step instead.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached view lets the next start write the now-playing text.
        trackTitleView = null;
        // The spinner is cleared even if the manager is still expanding.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color is given.
        if (backgroundColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
        }
        applyColorTheme(textColor);
    }

    /**
     * Registered in onStart and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded playlist replaces ours with repeat off and the stored order, goes
         * to the service, and shows; without a saved one the arrays are expanded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded replies are handled alike, except that only an expand stops the
            // spinner.
            boolean loaded = (MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action);
            if (loaded || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // The service is pointed at the new list only when it had none or ours, so
                // another screen's playback is left alone.
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The list comes from the manager's static slot, not from the intent.
                Playlist newPlaylist = Radio250446_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is forced off, and the order comes from the stored shuffle mode.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = getShuffleMode();
                    // syncServicePlaylist runs before refreshList, so autoPlay in refreshList sees
                    // the service already holding the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list starts the blinker, as on connect.
                    if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
                // Only expandPlaylist started a spinner, so a load leaves it alone.
                if (!loaded) {
                    stopRefreshProgress();
                }
            } else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one too old, leads to a fresh expand, which then saves.
                expandPlaylist();
            } else if ((MANAGER_BROADCAST + "ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                stopRefreshProgress();
            }
        }
    }

    /** Applies the service's broadcasts to the controls while it plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's list are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
                // The state extra is the constant's name, turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra(AUDIO_EXTRA + "STATE"));
                // A pause shows the play button and starts blinking the time.
                if (state == AudioService.PlaybackState.Paused) {
                    updateControls(false);
                    blinker.start();
                } else {
                    blinker.stop();
                    // The blinker may have left the label hidden, so it is shown again.
                    currentTimeView.setVisibility(View.VISIBLE);
                    if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing shows the new title, the pause button and a zero position.
                        setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        showPosition(0);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        showPosition(0);
                        updateControls(false);
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } else {
                        // Other states refresh the whole control area.
                        updatePlaybackUi();
                    }
                }
                // The rows are rebound after every state change.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing position extra shows 0.
                showPosition(intent.getIntExtra(AUDIO_EXTRA + "SEEK_POSITION", 0));
            } else if ((AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // A stopped service blanks new text unless the title shows the placeholder;
                // empty text shows no_track.
                String title = intent.getStringExtra(AUDIO_EXTRA + "NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, new text is blanked unless the title shows the placeholder.
                    title = "";
                }
                setTrackTitle(title);
            } else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(AUDIO_EXTRA + "ERROR_MESSAGE");
                // Only a non-null message replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
