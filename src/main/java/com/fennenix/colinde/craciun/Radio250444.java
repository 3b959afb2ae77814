/*
 * Shows a station playlist in a RecyclerView and drives playback through a bound AudioService,
 * which it commands with start-service intents and follows through local broadcasts. The playlist
 * is either built in place from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio250444_PlaylistManager. That manager hands the result over in a static slot and announces
 * it by broadcast, after which the receiver swaps it into the playlist field and merges it with
 * whatever the service holds. onStart binds the player service and registers three receivers, and
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds and unregisters them
 * again. Track context menus lead to track info dialogs filled by background tasks,
 * permission-gated ringtone, notification and alarm setting, sharing, and cache commands, while
 * shuffle and repeat choices are stored in a shared preferences file and pushed to both playlists.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for its own transport buttons and as the PlaylistAdapter callback for
 * row taps and row context menus, so every user action on the list ends up in one of its methods.
 */
public class Radio250444 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback
{
    private static boolean defaultEnabled = true;

	/**
	 * One helper shared by all instances; isParentReachable asks it whether a parent screen can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250444_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Lowercases the activity type string and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Both text colors are overwritten by applyThemeColor, first from onCreate with -1 and again
	 * whenever a toolbar swatch arrives.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryTextColor = 0xdfffffff;

	private Playlist playlist;
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected; onStart and
	 * playTrack use it to decide whether a bind is still needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been asked for, so a second onStart before the connection arrives does
	 * not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * Track index asked for by the launching intent's "AutoPlayTrack" extra, -1 when none; it is
	 * read only on a fresh creation and is consumed once by whichever of onServiceConnected and
	 * refreshPlaylistView first has both a service and a playlist.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh creation that did not come from a notification; it requests playback of
	 * track 0 once and is then cleared.
	 */
	private boolean firstLaunch;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Holds the pending action type from the context menu groups (1 ringtone, 2 notification, 3
	 * alarm), which is also used as the permission request code; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist position of the chosen track rather than a ringtone type; it pairs with
	 * permissionRequestCode and both are reset to -1 together.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with the player's live state, returning whether any record changed so
	 * onPostExecute can redraw the list. It reads and writes through the activity reference it
	 * holds, so that reference and the playlist must be in place before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask
    {
        Radio250444 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist pl = activity.playlist;
            boolean updated = false;
            if (pl != null && activity.audioCacheService != null)
            {
                // These two NetworkState flags gate the reconciliation below: the first decides
                // whether a record marked downloaded may keep that mark, the second whether queued
                // items are sent for download again.
                boolean onlyOnWifi = NetworkState.isCacheAllowed();
                boolean autoCache = NetworkState.isDownloadAllowed();
                AudioService service = activity.audioService;
                if (service != null)
                {
                    // When the service plays another playlist, currentItem becomes the
                    // AudioItem.empty() placeholder, so the comparisons below look for a match
                    // against that placeholder instead of a real track.
                    boolean onCurrentPlaylist = activity.playlist.matches(service.getPlaylist());
                    AudioItem currentItem = onCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    // The loop checks isCancelled on every item so cancel(true) from onStop ends
                    // the pass between items rather than finishing the whole list.
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean thisIsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // A record marked downloaded keeps the mark only when onlyOnWifi
                                // is true and the file exists under the cache path; in every other
                                // case the mark is cleared and the list is flagged for redraw.
                                if (!(onlyOnWifi && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (onlyOnWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // Queued downloadable items are enqueued again when automatic caching
                            // is allowed, but live streams are skipped because they have no finite
                            // file to fetch.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!onCurrentPlaylist || !thisIsCurrent)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is when the service
                        // is stopped.
                        if (onCurrentPlaylist && thisIsCurrent)
                        {
                            if (service.isPlaying())
                            {
                                if (service.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (service.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!(onlyOnWifi && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (onlyOnWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so the flag passes through the untyped AsyncTask result to onPostExecute,
            // which unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The whole adapter is refreshed only when the pass changed something and was not
            // cancelled, avoiding a redraw after every sync.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

	/**
	 * Cancelled and cleared in onStop so a pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown by the track info dialog (id 2); showTrackInfo
	 * fills them, onPrepareDialog copies them into the views, and they are saved and restored with
	 * the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when the fetch ends
	 * or is cancelled. A non-null value restored in onCreate means a fetch was under way, and the
	 * dialog machinery starts it again.
	 */
	AudioItem pendingItem;
	/**
	 * The background info fetch in flight; the progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with an item's uri by isNewTrackHtml and carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that needs expansion by the manager;
	 * decides whether onRestart and onStop involve the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item in the options menu; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Records that a refresh spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	private boolean cacheBound;
    private AudioCacheListener pendingTask;

	/**
	 * True for any non-null string that differs from lastBadHtml; when lastBadHtml is null every
	 * non-null string counts as new, and a null input is never new.
	 */
	private boolean isNewTrackHtml(String html)
	{
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * Needs a bound cache service and a non-empty file name; the check is a plain existence test
	 * of the file at the path the cache service builds, so it says nothing about whether the file
	 * is complete.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Receives the result of a track info fetch. The in-flight fields are cleared at once, and the
	 * dialog work is posted to the handler, which was created with the activity, so it runs on the
	 * activity's thread: the progress dialog (3) is removed, the text fields are filled, and the
	 * info dialog (2) is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		metadataTask = null;
		pendingItem = null;
		final Handler h = handler;
		if (h != null)
		{
			h.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String metadata;
					// The check against TrackInfo2.empty() is by reference; null or the empty
					// placeholder gives only the item title and no station statistics.
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						metadata = "";
					}
					else
					{
						String lineEnding = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Radio" and song title "Song" give "Radio", a
							// blank line, then "Song", using the platform line separator.
							trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status picks the online string; the statistics become five
						// lines: status, current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = metadata;
					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Handles the audio service's local broadcasts, but returns at once unless the service holds
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
				intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant,
				// so the service must always send a valid state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows the now-playing text, switches to the pause button, stops
					// any pause blink and resets progress to 0:00 before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// On stop the progress is reset; a title is blanked unless it is already the
					// "no track" text, which is kept.
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						syncPlayerState();
						updateControls(true);
						stopBlinking();
						break;

					// Paused shows the play button and blinks the elapsed time until playback
					// resumes or stops.
					case Paused:
						updateControls(false);
						startBlinking();
						break;

					default:
						break;
				}
				{
					// After any state change the rows are redrawn so the current row reflects the
					// new state; this needs recyclerView, which onCreate sets.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// The same seek position drives both the SeekBar and the formatted elapsed
					// time; without a SeekBar only the text is updated.
					int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from the playlist manager: a loaded or expanded list replaces the playlist
	 * field and is merged with the service's state, a failed load triggers an expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: the service is taken to be on
				// this screen's list when it has no playlist or its playlist matches the old one,
				// and only then is the new list handed to it below.
				boolean wasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Loaded lists always start with repeat off, while shuffle comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio250444_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging first copies the service's current index and player state into the
					// new list, so the redraw that follows already marks the right row.
					mergePlaylistWithService(playlist);

					refreshPlaylistView();
					// The loaded list is written back through the manager right away, which also
					// puts it in the manager's static slot.
					savePlaylist();
					if (wasCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Resyncs the buttons and time text against the service and restarts the blink
					// when the service is paused on this list.
					syncPlayerState();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the list is rebuilt from the resource arrays by a
				// full expansion.
				expandPlaylist();
			}
			else if ("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio250444_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistWithService(playlist);

					refreshPlaylistView();
					if (wasCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
                // The spinner is hidden even when the manager delivered no playlist, so a failed
                // expansion does not leave it spinning.
                hideRefreshing();
            }
			else if ("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status_str = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
				if (status_str != null)
				{
					// valueOf throws for an unknown status name; of the error kinds only
					// ERROR_EXPANDING has a visible effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(status_str);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Connection to the player service: on connect it takes the service reference, syncs the
	 * controls, makes the service and the screen share one playlist, then runs the pending
	 * auto-play or first-launch playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			syncPlayerState();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
            // If the service already holds a non-empty playlist matching this one, its instance
            // replaces the local one so both sides share index and state; otherwise the service is
            // given this screen's playlist with auto-play off.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The auto-play request from the launching intent wins over first-launch playback,
                // and each fires at most once. The early returns and flag resets stop a later
                // reconnect from restarting playback. Either plays only when it cuts into no
                // other audio.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: with the service paused on this same playlist canStart is false, so
                // reopening the screen starts nothing, yet the request is still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    firstLaunch = false;
                    return;
                }
                if (firstLaunch)
                {
                    if (canStart)
                        playTrack(0);
                    firstLaunch = false;
                    return;
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is reset; the audioService reference stays until onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Connection to the cache service: keeps its reference for the cache commands and the
			// sync task, and sets cacheBound.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is switched in first, so the per-screen file merged and
			// deleted next lands in it.
			audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250444_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
            // A task waiting on the cache service is dropped on disconnect, so nothing later runs
            // against a service that went away.
            pendingTask = null;
		}
	};

	/**
	 * Flipped on every blink tick, so the elapsed time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	// Toggles the elapsed time text while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Besides stopping the timer, the time text is forced visible so a stop in mid-blink never
	 * leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Filled in onCreate from ColorUtil.getAccentColor when still -1 and later passed to
	 * ColorUtil.getName to build the fallback share text.
	 */
	int stationIndex = -1; // Set in onCreate().

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Finishes a ringtone, notification or alarm request once storage permission is present. Type
	 * 1, 2 or 3 maps to the matching RingtoneManager type; the type and position are stored first
	 * so a later permission result or settings return can complete the request. Without permission
	 * it either shows an explanation dialog or asks at once, using the type as request code so
	 * onRequestPermissionsResult maps the answer back.
	 */
	private void setRingtoneWithPermission(int type, int position) 
	{
		permissionRequestCode = type;
		pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // The alarm type is 4.
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request completed synchronously, so the pending pair is cleared to stop a later
            // result from repeating it.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        } 
        else 
        {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The explanation dialog asks for permission only on OK; Cancel, any other button
				// or a dismissal drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Radio250444.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	/**
	 * The same listener serves both buttons, which tell them apart by the which argument; the
	 * cancel listener covers back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(oncancel).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code used by requestWriteSettingsPermission. On return with the
			// permission granted the stored request re-enters setRingtoneWithPermission to go on
			// to the storage check; on refusal it is dropped.
			case 50: // write settings request
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingRingtoneType != -1)
					{
						setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches the transport buttons and the shuffle and repeat indicators by view id; a
		// null view is ignored.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before the play action, so the index sent
					// (the current index, or 0 without a playlist) refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					if (audioService != null)
					{
						Intent soundIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(soundIntent);
					}
				}
				else
				{
					if (id == R.id.stop)
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (id == R.id.prev)
						{
							// Previous and next are sent to the service only while it plays this
							// list; otherwise they just move the local current index and redraw
							// the rows without starting playback.
							if (isPlayingThisPlaylist())
							{
								startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							}
							else
							{
								if (playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.next)
							{
								if (isPlayingThisPlaylist())
								{
									startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
								}
								else
								{
									if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceMode.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if (id == R.id.indicator_shuffle)
								{
									// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting
									// from the stored preference, and each toggle shows its toast.
									Playlist.ShuffleMode mode = getShuffleMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									if (id == R.id.indicator_repeat)
									{
										// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF;
										// with no playlist the cycle starts from OFF, so the first
										// tap always selects ONE_TRACK.
										Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
										switch (mode)
										{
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
						}
					}
				}
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated toggles replace its text instead
	 * of queueing several toasts; empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions are ignored so a tap without a valid row position never reaches
		// playTrack.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the row position as every item id and the action as group id: 6
	 * track info (only when the item exists), 1 ringtone, 2 notification, 3 alarm, 4 share, each
	 * shown only when its flag is on.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires telephony as judged by hasPhoneService; setRingtone
		// refuses the same case again.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateTrackContextMenu. -1 falls through to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Track info only records the item and opens the progress dialog; onPrepareDialog
				// for id 3 starts the matching fetch task.
				case 6: // track info
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							selected.type.isLiveStream();
							pendingItem = selected;
							showDialog(3);
						}
					}
					return true;

				// Groups 1 to 3 share one path: with write-settings access they go straight to the
				// storage-permission step, otherwise the user is first asked for write-settings
				// access, with type and position stored either way.
				case 1: // ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, position);
						} 
						else 
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					return true;

				case 2: // notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, position);
						} 
						else 
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					return true;

				case 3: // alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, position);
						} 
						else 
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					return true;

				case 4: // share
					if (shareEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(position);
							if (selected != null)
							{
								String desc = describeItem(selected);
								if (desc.length() == 0)
								{
									desc = getString(R.string.listening_to, ColorUtil.getName(this, stationIndex));
								}
								// The share text goes out as a plain-text ACTION_SEND intent,
								// leaving the choice of target app to the system.
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
							return true;
						}
					}
					return true;

				// Builds a play intent for this track and wraps it in a PendingIntent that the
				// cache service can fire once the download finishes, along with a second
				// PendingIntent that reloads the playlist file. Each PendingIntent gets its own
				// request code from IdGenerator, because PendingIntents for the same component and
				// action that also share a request code would be treated as one.
				case 11: // cache and play
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            // Send an intent to both download and play the file when it's available
                            int requestCode = IdGenerator.next();

                            Playlist pl = playlist;
                            String title = selected.title;
                            Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", position);
                            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                                intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", pl.id);
                            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX", Radio250444_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
                            }
                            Intent notifyLoadIntent = Radio250444_PlaylistManager.createLoadIntent(this, "Radio250444_playlist.json");
                            intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), notifyLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the download directly; otherwise the
                            // same request is sent as a DOWNLOAD intent, which starts the service,
                            // with auto-play on and the play PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

				// Queues a download without playback; live streams and non-downloadable items are
				// left alone.
				case 12: // take copy
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(selected.uri);
								return true;
							}
							else
							{
								Intent intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
							}
						}
					}
					return true;

				// Cancelling a download needs a bound cache service; without one the choice is
				// swallowed.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							audioCacheService.cancelDownload(selected.uri);
							return true;
						}
					}
					return true;

				// Both groups simply play the chosen row, the same as a tap.
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause applies only when the row is the service's current track of this same
				// playlist; otherwise the choice does nothing.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					return true;

				// Stop follows the same rule as pause: only the service's current track of this
				// playlist is affected.
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					return true;

				// Resets the stored playback progress of the row to 0; when the row is the one
				// playing, playback is stopped first. The rows are redrawn only when something was
				// reset.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;

				// Deletes the cached copy through the bound cache service, or with a DELETE intent
				// that starts it when not bound.
				case 19: // delete copy
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selected.uri);
								return true;
							}
							else
							{
								Intent intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", selected.uri);
								startService(intent);
								return true;
							}
						}
					}
					return true;

				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Writes the mode to the local and the service playlist (which can be the same object after a
	 * merge), stores its name under "PLAYLIST_MODE" where getShuffleMode reads it back, and toasts
	 * the given text if any. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and reset in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist, and is stored
     * under "REPEAT_MODE"; loaded playlists still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Counts as having phone service when no TelephonyManager is returned or its phone type is
	 * anything but PHONE_TYPE_NONE, so only a device that reports no phone is treated as Wi-Fi
	 * only.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// This local copy starts false and may be raised by the restored flag or a pending fetch;
		// together with the field it picks the maximum playlist age below.
		boolean showingTrackInfo = false;
        setToolbarTitle(R.string.Radio250444_activity_title);
		// The control bar is inflated into the stub; View.NO_ID as inflated id lets the inflated
		// layout keep its own id, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Each transport button is looked up once and sends its clicks to this activity's onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView must exist in the layout; every later list update reads it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1)
        {
            stationIndex = ColorUtil.getAccentColor(this);
        }
        if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch means the info dialog is on its way back, so it counts as
            // showing for the playlist age choice.
            if (pendingItem != null)
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The auto-play extra is honoured only on a fresh creation, so rotating the screen
			// never starts the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// First-launch playback is skipped when opened from a notification or recreated from saved
		// state.
		firstLaunch = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded through it, and anything else is
        // built in place right away. When the manager is already loading or expanding, its later
        // broadcast delivers the list, so only the flags are set and the spinner is shown if it is
        // expanding.
        if (!Radio250444_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250444_track_types, R.array.Radio250444_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age passed is 0 while track info is showing and one day (86,400,000
                // ms) otherwise.
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable list is built in place from the resource arrays with no manager
                // round trip. Its id is the station path, which matches comparisons depend on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250444/radio_playlist_886536_340820_250444";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio250444_track_files, R.array.Radio250444_track_titles, R.array.Radio250444_track_descriptions, R.array.Radio250444_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
		else
		{
            // After recreation the restored flags are kept; only a fresh start recomputes them
            // from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250444_track_types, R.array.Radio250444_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio250444_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in lastRotationIndex.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotationIndex = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme instead of a
		// swatch.
		applyThemeColor(-1);
	}

	private int lastRotationIndex = -1;

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is on, the share item is forced onto the action bar with its icon;
		// otherwise it is removed.
		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded; a spinner asked for earlier through
		// progressPending is shown now that the item exists.
		if (this.refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown; OK and cancel both end the showing state.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						showingTrackInfo = false;
					}
				}).create();
			// Indeterminate progress while track info loads; onPrepareDialog starts the fetch each
			// time this dialog is shown.
			case 3: // track info progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts the fetch and removes the dialog instance, so the next
						// showDialog(3) builds it anew; with no task in flight the cancel changes
						// nothing here.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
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
	protected void onDestroy()
	{
		// A fetch still running is cancelled so it cannot call back into a destroyed activity, and
		// the service reference is dropped.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * saved "listIndex" row. With both a playlist and a service it also runs the one-time
	 * auto-play or first-launch playback, using the same rule as onServiceConnected: start only if
	 * the service is stopped or paused on another list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250444));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll index comes from the activity's own preferences, written by
		// savePlaylistPosition.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			boolean serviceHasThisPlaylist;
			if (autoPlayTrack >= 0)
			{
				serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (firstLaunch)
			{
				serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist))
				{
					playTrack(0);
				}
			}
			// Cleared whenever both playlist and service are present, even if nothing was started.
			firstLaunch = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The shuffle choices leave handled false, so they are also passed on to the
			// superclass after the mode is changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before expanding so refreshPlaylistView can return to
			// the same row once the expanded list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Share text prefers the service: its now-playing text (unless it is the "no track"
			// string) plus the current item's URL. Without a current service track it describes
			// the local current item, and the station name is the last fallback.
			case R.id.share:
				String sendText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						sendText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (sendText.length() > 0)
						{
							sendText += " ";
						}
						sendText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					sendText = describeItem(playlist.getCurrentItem());
				}
				if (sendText.length() == 0)
				{
					sendText = getString(R.string.listening_to, ColorUtil.getName(this, stationIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(sendIntent);
				handled = true;
				break;

			default:
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds share text for one item and wraps it in the "listening to" string. Example: title
	 * "T", no album, artist "A", year "Y" gives "T (A, Y)", then a space and the URI when hasUrl
	 * is true. Without a title only the URI is used, and with neither an empty string is wrapped.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Each extra part is included only when non-empty; the album comes first, then
				// artist and year separated by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					desc = title + " (";
					if (hasAlbum)
					{
						desc += album;
						if (hasArtist)
						{
							desc += ", " + artist;
						}
						if (hasYear)
						{
							desc += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							desc += artist;
							if (hasYear)
							{
								desc += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								desc += year;
							}
						}
					}
					desc += ")";
				}
				else
				{
					desc = title;
				}
				if (item.hasUrl())
				{
					if (desc.length() > 0)
					{
						desc += " ";
					}
					desc += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					desc = item.uri;
				}
			}
		}
		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * The scroll position is saved on every pause so a later refresh or recreation can return to
	 * it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state name and current index, in the activity's private preferences.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == RecyclerView.NO_POSITION)
			{
				itemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Fills the info dialog (2) from the trackInfo fields, or starts the fetch behind the progress
	 * dialog (3).
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Set the values in the dialog before dialog is shown
		if (id == 2)
		{
			// Nothing is filled unless the dialog is really meant to show and its view was created
			// in onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, station statistics, description) shows its
			// heading, divider and text only when its value is non-empty, and hides all three
			// otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would have no height to scroll into.
                        scroll.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				// Live streams use a stream info task unless isNewTrackHtml rejects the URI, in
				// which case the dialog opens at once with empty info.
				if (item.type.isLiveStream())
				{
					if (isNewTrackHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.ResultListener l = new TrackResultListener(this, item);
						StreamInfoTask infoTask = new StreamInfoTask(l);
						metadataTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;
                    TrackInfoCallback l = new TrackInfoLoadedCallback(this, item);
					// Asset tracks are opened from the app's assets and read by an asset info
					// task; any other URI goes to a task that reads the URI directly.
					if (item.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(l);
						metadataTask = infoTask;
						try
						{
							AssetFileDescriptor asset;
							String uri;
							uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
                            // Example: playlist folder "music" and item URI "a.mp3" open the asset
                            // "music/a.mp3"; an empty folder leaves the URI as is.
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            asset = getAssets().openFd(uri);

							infoTask.execute(new AssetFileDescriptor[] { asset });
						} 
						catch (IOException ex)
						{
							// When the asset cannot be opened the fetch state is cleared and a
							// reset runnable for the item is posted to the handler.
							ex.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							final Handler h = handler;
							if (h != null)
							{
								h.post(new Radio250444ResetRunnable(this, item));
							}
						}
					}
					else
					{
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(l);
						metadataTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Reaching the progress dialog with no pending item posts a toast runnable instead
				// of starting a fetch.
				final Handler h = handler;
				if (h != null)
				{
					h.post(new Radio250444ToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the action types set by setRingtoneWithPermission; a grant
	 * completes the request with the stored position, while a refusal or empty result does nothing
	 * more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The alarm type is 4.
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after every result, including codes handled by the
		// superclass.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists need work on restart: the manager's stored status decides
		// between a fresh expansion (EXPANDED) and a load of the saved file accepting up to a
		// day's age (SAVED).
		if (playlistExpandable)
		{
			AdLoader.refresh();

            PlaylistStatus status = Radio250444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Saves the fetch and dialog state, the track info text, the spinner and refresh flags, and
	 * the status line so onCreate can rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
			outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise it is not written and restores as 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start cycle with a START intent; BIND_AUTO_CREATE creates the service if
		// needed, and playerConnection picks up the connection.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when none is registered, so starting twice
		// without a stop never registers duplicates; onStop unregisters and nulls them.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");            
			filter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until audioService is set by the connection callback.
		syncPlayerState();
	}

    /**
     * From API 23 writing system settings needs the user's grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() 
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
		    return Settings.System.canWrite(this);
		} 
		return true;
	}

	/**
	 * Stores the request, then explains; OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles, and any other answer drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int position) 
	{
		permissionRequestCode = type;
		pendingRingtoneType = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
					    startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		},

		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * True only when the bound service holds a playlist that matches this screen's playlist.
	 * Every broadcast handler and transport control is gated on this, so another screen's playback
	 * never drives these controls.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return result;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio250444_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		// Unbinding also resets serviceStartRequested so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and SeekBar are dropped so the next setTrackTitle and
		// syncPlayerState look them up again.
		trackTitleView = null;
		progressBar = null;
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color was supplied; the foreground color is applied either way,
		// and -1 there falls back to the theme color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the controls only while the service plays this playlist. The title is refreshed only
	 * when trackTitleView is null, which playTrack and onStop arrange. A position of -1 shows
	 * "0:00", and while playing the progress updater is scheduled 1000 ms later.
	 */
	private void syncPlayerState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Moves the local current index, hands the list to the service with auto-play off, and starts
	 * playback of that index. The item is fetched through the adapter, so recyclerView must be
	 * set; without an item or a service nothing starts.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", position);
			startService(intent);
            // Clearing the cached title view makes the following syncPlayerState fetch the new
            // now-playing text.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and the connection callback
            // syncs the screen once it arrives.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerState();
            }
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ticks once a second while the service plays, updating the SeekBar and elapsed time and
	 * reposting itself; once the service stops playing the chain ends until syncPlayerState
	 * schedules it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						// A position of -1 is passed to the SeekBar as is, while the time text
						// shows "0:00".
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Without a SeekBar the tick is reposted on the time view, which must
						// exist in the layout for the loop to keep running.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks up the SeekBar if needed, then sets it and the time text back to zero.
	 */
	private void resetProgress()
	{
		if (progressBar == null)
		{
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The pause button shows only while playing this playlist; any other case, including another
	 * screen's playback, shows the play button.
	 */
	private void updateControls(boolean isPlaying)
	{
		if (isPlaying && isPlayingThisPlaylist())
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The title is remembered so it can be saved with the instance state and compared with the
		// "no track" string in the receivers.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks up the time view once and caches it; the blink and progress code use the same field.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Puts an empty playlist skeleton (same path as the in-place build in onCreate, automatic
	 * expand mode, stored shuffle, repeat off, this class as owner) into the manager's static
	 * slot, then sends the resource array ids and the file name, asking for a save after
	 * expanding. The spinner runs until the EXPANDED or error broadcast arrives.
	 */
	private void expandPlaylist()
	{
		// Tell the manager to expand playlist
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio250444_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio250444/radio_playlist_886536_340820_250444";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio250444_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250444_track_files);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250444_track_titles);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250444_track_descriptions);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250444_track_types);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250444_playlist.json");
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        showRefreshing();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * the result comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.action.LOAD", null, this, Radio250444_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250444_playlist.json");
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		// Tell the manager to save playlist
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250444.PlaylistManager.action.SAVE", null, this, Radio250444_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250444_playlist.json");
		// The manager reads the playlist from its static slot, so it must be set before the save
		// intent is started.
		Radio250444_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Carries the service's playback position into a freshly loaded list, then gives that list to
	 * the service. Callers pass the playlist field itself, so isIdentical compares the service's
	 * list with the target.
	 */
	private void mergePlaylistWithService(Playlist targetPlaylist)
	{
		if (audioService != null && targetPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.isIdentical(playlist))
				{
					// A service list that does not match returns early, so the target is not
					// handed to a service busy with another playlist.
					if (!servicePlaylist.matches(targetPlaylist))
					{
						return;
					}
					int ndx = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when its item is still the service's
					// current item; otherwise the current item is searched in the target, first as
					// an item and then by URI. Example: index 3 now holds a different item and the
					// current track is found at 5 by URI, so the target's current index becomes 5.
					if (ndx == -1 || !AudioItem.areSame(servicePlaylist.getItem(ndx), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							ndx = targetPlaylist.indexOf(currentItem);
							if (ndx == -1)
							{
								ndx = targetPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							ndx = -1;
						}
					}
					if (targetPlaylist.isValidIndex(ndx))
					{
						targetPlaylist.setCurrentIndex(ndx);
					}
				}
				// The target also takes over the service's playback state, so the redrawn rows
				// show it as playing, paused or stopped.
				targetPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(targetPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The stored "PLAYLIST_MODE" wins; without it the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences()
	{
		// One private preferences file holds the shuffle and repeat choices, separate from the
		// activity's own preferences used for the scroll position.
		SharedPreferences prefs = getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Asks SetRingtoneService to install the track as the given RingtoneManager type. It needs
	 * mounted external storage, a valid index, a non-live item and, for ringtones, telephony; each
	 * failed check shows its own toast instead.
	 */
	private void setRingtone(int listItem, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(listItem))
			{
				item = playlist.getItem(listItem);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have a name; any other value throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String _type = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				_type = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				_type = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				_type = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return _type;
	}

	/**
	 * With -1 the text color comes from the toolbar theme when that attribute resolves, otherwise
	 * the current color stays; any other value is used as given. The secondary color is derived
	 * from the theme when possible.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		}
		else
		{
			this.textColor = color;
		}
		this.secondaryTextColor = textColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			this.secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
		}
		{
			// The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
			// text color, and the title and time texts use the same color.
			ImageView imageView = (ImageView)findViewById(R.id.play);
			if (imageView != null)
			{
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView imageView = (ImageView)findViewById(R.id.pause);
			if (imageView != null)
			{
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView)findViewById(R.id.track_title);
			if (textView != null)
			{
				textView.setTextColor(textColor);
			}
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records
	 * progressPending so onCreateOptionsMenu shows the spinner once the item is created.
	 */
	private void showRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears progressPending so a later menu
	 * creation does not show it again.
	 */
	private void hideRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
}
