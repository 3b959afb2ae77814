/*
 * Shows an audio playlist screen and drives a bound audio playback service from it. onCreate
 * builds the playlist straight from resource arrays, or, when the list is expandable, asks a
 * playlist manager service to load or expand it; the manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then replace the activity's playlist and hand it to the audio
 * service. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop saves, unbinds and unregisters them. Playback commands go out as startService intents,
 * and the service's state and position broadcasts drive the title, time label and play/pause
 * buttons. Context-menu actions fetch track info into dialogs, share text, manage cached
 * downloads, and set a track as a ringtone, notification sound or alarm sound once the storage and
 * write-settings permissions are granted.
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

public class Radio250442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback
{
	/**
	 * Dialog ids for showDialog: DLG_PROGRESS is shown first, while onPrepareDialog starts a
	 * metadata fetch, and showTrackInfo later swaps it for DLG_TRACKINFO.
	 */
	private static final int DLG_TRACKINFO = 2;
	private static final int DLG_PROGRESS = 3;

	/**
	 * These serve both as the request codes for the storage permission and as values of
	 * pendingPermissionType; setSoundAfterPermission and onRequestPermissionsResult map 1, 2 and 3
	 * to the sound types 1, 2 and 4 that startSetRingtone and getSoundTypeName accept.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be
	 * navigated to.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text the track-info dialog displays: showTrackInfo fills them,
	 * onSaveInstanceState stores them, onCreate restores them, and onPrepareDialog copies them
	 * into the dialog views.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a progress-dialog fetch is outstanding. It
	 * is saved under "GettingTrackInfo", so a recreated activity treats track info as showing.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewHtml; a live stream whose uri equals it skips the stream-info task and
	 * gets an empty info dialog instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes through the playlist manager (load/expand/save) instead of being
	 * built once from resources.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean retainedConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheListener cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not resolved yet; onCreate replaces it with the theme accent color, whose name
	 * feeds the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * -1 in both means no sound request is pending; otherwise they carry the type and track across
	 * the permission dialog, the system permission prompt and the write-settings screen.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the control icons and text until applyThemeColors resolves the theme's
	 * text color.
	 */
	private int controlColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set before bindService so that a second onStart does not bind again while
	 * the first bind is in flight; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * The visibility the blinker will apply on its next run; each run flips it, so the time label
	 * alternates.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotationIndex = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh launch; consumed once, by whichever of
	 * onServiceConnected or setupPlaylistAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receives the audio service when binding completes and reconciles playlists and auto-play
	 * with it.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service instance, so calls below go directly
			// to the service object.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Runs before the blink check because setCurrentTime looks up currentTimeView, which
			// startBlinking needs to be non-null.
			updateNowPlayingUi();

			// A track restored in the paused state makes its time label blink.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();

			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance so both share one current index and state; if the
			// service's list is empty or missing, ours is handed over; a non-matching list is left
			// playing.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// take over the service's copy of this playlist
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play only starts when the service is stopped or is paused on a different
				// list; for example, a service paused on this same list gives false, so a restart
				// does not interrupt it.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index takes priority over autoPlayOnStart; both flags are
				// cleared so setupPlaylistAdapter, which runs the same check, does not start
				// playback a second time.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// On connection, the cache is switched to "audio_cache.dat" first and the per-activity
			// cache file is then passed to mergeAndDelete, so its entries land in the shared
			// cache.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio250442_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The listener is dropped together with the connection, since it belongs to the cache
			// service that went away.
			cacheListener = null;
		}
	};

	// toggles the visibility of the current time view
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// The view is found lazily by setCurrentTime, so a blink can arrive before it exists
			// and is then skipped.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service once per second: each run reschedules itself only while isPlaying
			// is true, so pausing or stopping ends the loop without an explicit removal.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows "0:00"
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}

				// Without a seek bar only the time label is updated, and the next run is posted on
				// that label's view.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager obtained right after this must exist before onStart registers the
		// receivers.
		super.onCreate(savedInstanceState);

		// initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250442_activity_title);

		// set up controls and button actions
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar is inflated into the stub from radio_controls; an inflated id of -1
		// leaves the layout's own ids in place, and the stub is hidden if inflation yields
		// nothing.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, and the activity handles all of
		// their clicks in onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// initialize recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list is sized by its parent, not its rows, so row changes do not force a full
		// relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = ColorUtil.getAccentColor(this);

		// restore saved state
		boolean wasShowingTrackInfo;
		// Restores the UI state written by onSaveInstanceState; the keys, including the spelling
		// "LastBad7Html", must match those used there exactly.
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			wasShowingTrackInfo = false;

		// check if we should auto-play an audio item after loading the list
		boolean fromNotification = false;
		// The auto-play extra is read only on a fresh launch, so a recreation after rotation does
		// not restart playback; a launch from the notification also suppresses auto-play.
		final Intent i = getIntent();
		if (i != null)
		{
			autoPlayTrackIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

		// check if a playlist manager is loading or expanding our data
		if (Radio250442_PlaylistManager.isLoadingOrExpanding(this))
		{
			// the adapter will be updated when the playlist manager sends a broadcast
			if (savedInstanceState == null)
			{
				// On first creation, expandability is read from the resource arrays; on recreation
				// the restored value is kept, and the broadcast from the busy manager will update
				// the adapter.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio250442_track_types, R.array.Radio250442_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The refresh animation runs only for an expansion; a plain load in progress shows
			// none.
			if (Radio250442_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250442_track_types, R.array.Radio250442_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A saved playlist up to 86400000 ms (24 hours) old is accepted; a showing or
				// pending track-info dialog switches the limit to 0 instead.
				long minAgeMillis = 86400000L;
				if (showingTrackInfo || wasShowingTrackInfo)
					minAgeMillis = 0;

				// request a playlist load
				loadPlaylist(minAgeMillis);
			}
			else
			{
				// build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built synchronously from the four resource arrays,
				// using repeat off and the saved shuffle mode, so the adapter can be attached at
				// once.
				expander.path = "Radio250442/radio_playlist_886536_340820_250442";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(
						this, R.array.Radio250442_track_files, R.array.Radio250442_track_titles, R.array.Radio250442_track_descriptions, R.array.Radio250442_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				setupPlaylistAdapter();
			}
		}

		// set audio streaming sound and volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the banner ad
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// save the current device rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Only the default display's rotation is recorded; a missing display leaves rotationIndex
		// at -1.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotationIndex = display.getRotation();

		// apply the theme's colors (may be changed in onToolbarSwatchReady)
		applyThemeColors(-1);
	}

	/**
	 * Background reconciliation of the cache service's records with the files on disk and with the
	 * audio service's playback, for every playlist item; doInBackground reports whether anything
	 * changed, and onPostExecute refreshes the list when it did.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio250442 activity;

		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both network policies are read once per run, so every item is judged by the same
				// rules.
				final boolean allowCache = NetworkState.isCacheAllowed();
				final boolean allowDownload = NetworkState.isDownloadAllowed();

				// With an audio service the loop also syncs play status; without one it only
				// repairs the downloaded flags.
				if (activity.audioService != null)
				{
					boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as current, so
					// no item of this list is treated as the playing one.
					AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// isCancelled is checked before each item, so onStop's cancel stops the loop
					// between items.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// the cached file may have been deleted
								if (cacheItem.downloaded)
								{
									// A downloaded flag is cleared when caching is not allowed or
									// the cached file no longer exists on disk.
									if (!(allowCache && activity.isCachedFileExisting(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// not flagged as downloaded, even though the state is DOWNLOADED
									if (allowCache && activity.isCachedFileExisting(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									// A DOWNLOADED state without the flag is resolved either way:
									// the flag is set if the file exists, otherwise the status
									// resets to NONE.
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are re-enqueued only when downloads are allowed
								// and the item is downloadable and not a live stream; PLAYING or
								// STREAMING left on an item that is not currently playing is reset
								// to STOPPED.
								if (allowDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(item.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisList || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the status unchanged.
							if (playingThisList && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Items needing no repair continue early, so changed is set only
								// when a flag or status was rewritten.
								if (cacheItem.downloaded)
								{
									if (allowCache && activity.isCachedFileExisting(cacheItem.fileName))
										continue;
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (allowCache && activity.isCachedFileExisting(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task does not touch the views, and the adapter is refreshed only when a
			// record changed.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled and the pending item dropped so that no fetch outlives
		// the activity; the service was already unbound in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the audio service if needed; the START intent
		// carries player type 3, and playlistConnection completes the setup.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// create the intent used to bind the audio service
			Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);

			// bind to the audio service
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// receive broadcast messages from the audio service
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// sets the field back to null, keeping registrations paired across start/stop cycles.
			IntentFilter audioServiceFilter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
		}

		// register a broadcast receiver for the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses any service reference left from an earlier binding; onServiceConnected calls it
		// again once the new binding is ready.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio250442_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the audio service
		if (serviceBound)
		{
			// Unbinding is skipped when the service never connected; both flags are then reset so
			// the next onStart binds again.
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so setTrackTitle and updateNowPlayingUi look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// save current playlist settings
		savePlaylistState();

		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainedConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable list refreshes the ad and resumes the manager's last step: a
		// finished expansion is re-run, and a saved list is reloaded with the 24-hour max age.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Radio250442_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background color of -1 means no toolbar swatch, so the control bar keeps its color and
		// only the text color is applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250442_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either forced into the toolbar with its icon or removed entirely,
		// depending on shareMenuVisible.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// completely remove the share menu item
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is true; capturing it lets a
		// deferred refresh animation start now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// start the refresh animation
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handle item selection
		int id = item.getItemId();

		// Unhandled ids, and the shuffle cases, which never set handled, fall through to the
		// superclass.
		boolean handled = false;
		switch (id)
		{
			case R.id.goto_current_track:
			{
				// This action only reports that there is no current track; the list does not
				// scroll.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// save current playlist settings
				savePlaylistState();

				// The list position is saved before expanding, so setupPlaylistAdapter can scroll
				// back to it after the new list arrives.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String text = "";
				// Share text comes from the service's now-playing text, skipping the no_track
				// placeholder, followed by the item uri; for example, text "Song" and uri "u" give
				// the listening_to string for "Song", then " u".
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String s = audioService.getNowPlayingText();
					if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, s);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = describeNowPlaying(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, ColorUtil.getName(this, defaultColor));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as a service intent using the service's own stop action and
					// class.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * are empty, then appends the uri when the item has one; for example, title "A", artist "B"
	 * and year "1999" with no album give "A (B, 1999)". An item without a title contributes just
	 * its uri, and the result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				else
					text = title;

				if (item.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				String desc = item.uri;
				if ((desc != null) && (desc.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no per-app write-settings grant, so writing is treated as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony; only an explicit PHONE_TYPE_NONE
		// counts as none.
		return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Second step of a sound request: ensures the storage permission, then starts the ringtone
	 * service. When the permission is missing, the request code is the type itself, and
	 * onRequestPermissionsResult finishes the job; otherwise types 1, 2 and 3 map to sound types
	 * 1, 2 and 4 at once.
	 */
	private void setSoundAfterPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains the request first; its positive button
			// then requests the permission, and every other outcome clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The same listener serves both dialog buttons, so the negative button
							// arrives here too.
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio250442.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			switch (type)
			{
				case PERMISSION_SET_RINGTONE:
					startSetRingtone(index, 1);
					break;

				case PERMISSION_SET_NOTIFICATION_SOUND:
					startSetRingtone(index, 2);
					break;

				case PERMISSION_SET_ALARM_SOUND:
					startSetRingtone(index, 4);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * First step when the app cannot write system settings: the dialog's OK opens the system
	 * screen for this package, and onActivityResult resumes the request with
	 * PERMISSION_REQUEST_WRITE_SETTINGS.
	 */
	private void setSoundAfterSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					}
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
			{
				// Returning from the settings screen re-enters setSoundAfterPermission only if the
				// grant now exists, so the storage check still follows; without the grant the
				// request is dropped.
				if (canWriteSettings())
				{
					// the pending type and index are cleared in setSoundAfterPermission
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
						setSoundAfterPermission(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_SET_RINGTONE:
			{
				// if request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingPermissionTrack, 1);
				break;
			}

			case PERMISSION_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingPermissionTrack, 2);
				break;
			}

			case PERMISSION_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingPermissionTrack, 4);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes, such as a row with no position, are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(
		ContextMenu menu,
		// group ids used for the items:
		// 1 = Set As Ringtone
		// 2 = Set As Notification Sound
		// 3 = Set As Alarm Sound
		// 4 = Share
		// 6 = track info
		// 11 = download
		// 12 = enqueue download
		// 13 = cancel download
		// 14 = play
		// 15 = continue playback
		// 16 = pause current
		// 17 = stop current
		// 18 = reset progress
		// 19 = remove from cache
		int index)
	{
		// Each menu item's id is the track index, and its group id selects the action in
		// onContextItemSelected; this menu adds only the track-info, ringtone, notification, alarm
		// and share groups, and the ringtone entry also requires telephony.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// The item id carries the track index that onCreateTrackContextMenu stored.
		int index = item.getItemId();

		// invalid item ids are handled by the superclass
		if (index == -1)
			return super.onContextItemSelected(item);

		// Track info only records the item and shows the progress dialog; onPrepareDialog then
		// starts the fetch for pendingAudioItem.
		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingAudioItem = selectedItem;
					showDialog(DLG_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// For the three sound groups, a device that cannot write system settings goes through
			// the settings dialog first; otherwise the storage permission step runs at once. A
			// disallowed group breaks to the final return true, so the selection is still
			// consumed.
			case 1:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setSoundAfterPermission(PERMISSION_SET_RINGTONE, index);
					else
						setSoundAfterSettingsPermission(PERMISSION_SET_RINGTONE, index);
					return true;
				}
				break;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setSoundAfterPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
					else
						setSoundAfterSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
					return true;
				}
				break;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setSoundAfterPermission(PERMISSION_SET_ALARM_SOUND, index);
					else
						setSoundAfterSettingsPermission(PERMISSION_SET_ALARM_SOUND, index);
					return true;
				}
				break;
			}

			case 4:
			{
				if (shareAllowed)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem itm = playlist.getItem(index);
						if (itm != null)
						{
							String text = describeNowPlaying(itm);

							if (text.length() == 0)
								text = getString(R.string.listening_to, ColorUtil.getName(this, defaultColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			// Group 11 downloads the track and plays it when the download finishes: a PLAY intent
			// with the index, player type, playlist id, manager prefix, title and a reload
			// PendingIntent is wrapped in a PendingIntent for the cache service.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from others for the same service, so it is not merged with or
						// overwritten by them.
						int requestCode = IdGenerator.next();

						Playlist playlist = this.playlist;

						String title = selectedItem.title;

						Intent contentIntent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this, AudioService.class);
						contentIntent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
						contentIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);

						// the audio service gets the playlist from the manager by its id
						if (playlist != null)
							contentIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", playlist.id);

						contentIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX", Radio250442_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty())
							contentIntent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);

						// The nested load intent lets the audio service reload the saved playlist
						// file by itself if it starts without the list.
						Intent serviceLoadIntent = Radio250442_PlaylistManager.createLoadIntent(this, "Radio250442_playlist.json");
						contentIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), serviceLoadIntent, 0));

						PendingIntent pendingContentIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);

						if (pendingContentIntent != null)
						{
							// A bound cache service takes the download call directly; otherwise a
							// DOWNLOAD intent with the uri, the autoplay flag and the
							// PendingIntent starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true, pendingContentIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", pendingContentIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}

			// Enqueue differs from group 11 only in not auto-playing, and it falls back to a
			// DOWNLOAD intent when the cache service is not bound.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// add it to the download queue
							audioCacheService.enqueueDownload(selectedItem.uri);
							return true;
						}
						else
						{
							// start the download service
							intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without one, the selection breaks to the
			// final return true.
			case 13:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:
			{
				// pause current (if it's this playlist and if it's playable)
				if ((audioService != null)
						&& (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; auto-play is turned off first.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}

			case 17:
			{
				// stop current (if it's this playlist and if it's playable)
				if ((audioService != null)
						&& (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}

			case 18:
			{
				// reset progress (stop current if it's this playlist)
				if ((audioService != null) && (playlist != null))
				{
					// For the current track of this list, playback is stopped before its saved
					// progress is zeroed; any other track only has its progress zeroed in the
					// cache service. The list is then redrawn.
					boolean needRefresh = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);

						needRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						needRefresh = true;
					}

					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19:
			{
				// A cached file is deleted directly through the bound cache service, or by sending
				// it a DELETE intent.
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}

						intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void updateNowPlayingUi()
	{
		// Updates only when the service is on this playlist. The title is set only when
		// trackTitleView is null, meaning after onStop or playTrack reset it, and the one-second
		// progress loop starts only while playing.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				final int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && (currentTimeView != null))
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null)
			&& (playlist != null)
			&& (playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing service counts as paused for these buttons when it plays another list, so play
		// and pause are never both visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking()
	{
		// Blinking needs the time label; it starts visible, and the blinker then toggles it.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
		// Stopping leaves the label visible, whichever phase the blink was in.
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands our playlist to the service and starts its current index, or index 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);

				// start the service to play
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service only when it plays this list; otherwise
			// they just move the playlist cursor and redraw the list, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent contIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(contIntent);
			}
			else
			{
				// move the playlist's current item back
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent contIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(contIntent);
			}
			else
			{
				// move the playlist's current item forward
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between sequential and shuffle and shows a toast for
			// the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
			// a missing playlist counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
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

	private void setTrackTitle(String s)
	{
		// The text is kept in statusText even when the view is missing, so onSaveInstanceState can
		// restore it and the receivers can compare it with no_track.
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color)
	{
		// A color of -1 means the text color is read from the toolbar theme; if the theme
		// attribute is missing, controlColor keeps its previous value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
				controlColor = color;
			}
		}
		else
			controlColor = color;

		// The secondary color starts equal to the control color and is derived from the toolbar
		// theme when one exists.
		secondaryColor = controlColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), controlColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(controlColor);

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(controlColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside tap goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DLG_TRACKINFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear showingTrackInfo, so a saved state no
							// longer reopens the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case DLG_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request creates a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(DLG_PROGRESS);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DLG_TRACKINFO)
		{
			// Filled only while showingTrackInfo is set; each optional field hides its heading,
			// divider and text when empty, and the title falls back to track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the ScrollView has no layout yet when the
						// dialog is prepared; trackInfoScrollY comes from the saved state, or is 0
						// after showTrackInfo.
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == DLG_PROGRESS)
		{
			// Chooses the fetcher: live streams use StreamInfoTask unless the uri equals
			// lastBadHtml, assets use AssetInfoTask, and all other items use ShoutcastInfoTask.
			final AudioItem item = pendingAudioItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingAudioItem = item;
						Radio250442ResultListener listener = new Radio250442ResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A live stream already marked bad skips the network fetch, and its dialog
					// shows no stream statistics.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingAudioItem = item;
				Radio250442TrackInfoCallback listener = new Radio250442TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// An asset path is prefixed with the playlist folder when one is set; for
						// example, folder "music" and uri "a.mp3" give "music/a.mp3", while a null
						// or empty folder leaves "a.mp3".
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the task and pending item are cleared and
						// a refresh runnable is posted for the item.
						e.printStackTrace();
						trackInfoTask = null;
						pendingAudioItem = null;
						if (handler != null)
						{
							handler.post(new Radio250442RefreshRunnable(this, item));
						}
						return;
					}
				}

				ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Preparing the progress dialog with no pending item, as after a restore without one,
			// posts an error runnable.
			if (handler != null)
			{
				handler.post(new Radio250442ErrorRunnable(this));
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should take the new list is decided before playlist is
				// replaced, so the match compares against the previous list; a service with no
				// list also qualifies.
				boolean playLoadedPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list replaces ours with repeat off and the saved shuffle mode, and it
				// is synced with the service, shown, and saved back through the manager.
				Playlist newPlaylist = Radio250442_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					savePlaylist();

					if (playLoadedPlaylist)
					{
						// set the loaded playlist for the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list could be loaded, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expansion follows the same path as a load but does not save here, because
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// animation stops even when no new list came back.
				boolean playLoadedPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio250442_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (playLoadedPlaylist)
					{
						// set the loaded playlist for the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// hide the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name; valueOf throws on a name that PlaylistStatus
				// does not declare.
				String sStatus = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						// hide the refresh animation
						stopRefreshAnimation();
					}
					else if ((status == PlaylistStatus.ERROR_LOADING) || (status == PlaylistStatus.ERROR_SAVING))
					{
					}
				}
			}
		}
	}

	// hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's current track selected. A
		// service list that is not identical to the activity's list and does not match the new one
		// makes the method return without handing anything over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// The service list's current index is trusted only if it points at the
					// service's current item; otherwise the item is searched in the new list,
					// first as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The playback state is copied over so the new list reflects whether the service
				// is playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager loads "Radio250442_playlist.json" and receives the max age as
		// MAX_AGE_MILLISECS; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		final Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.LOAD", null, this, Radio250442_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250442_playlist.json");
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.SAVE", null, this, Radio250442_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250442_playlist.json");
		// The list to save is published to the manager's static slot before the SAVE intent is
		// sent, because the intent carries only the file name.
		Radio250442_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250442_PlaylistManager.class);

		// The manager is seeded with a playlist that has no tracks, only path, modes and owner;
		// the track arrays travel as resource ids, and SAVE_AFTER_EXPANDING has the manager write
		// the file when it is done.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio250442/radio_playlist_886536_340820_250442";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio250442_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250442_track_files);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250442_track_titles);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250442_track_descriptions);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250442_track_types);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250442_playlist.json");
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		Playlist playlist = this.playlist;

		// use the adapter if we have one to refresh the list, create a new one otherwise
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once, with this activity as its click and context-menu
			// callbacks; later calls only swap in the new playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio250442));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// restore list position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		// Scrolls back to the "listIndex" position that savePlaylistState wrote, defaulting to row
		// 0.
		if (settings != null)
		{
			int idx = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(idx);
		}

		if ((playlist != null) && (audioService != null))
		{
			// Same auto-play rule as in onServiceConnected; with neither an index nor
			// autoPlayOnStart pending, the method returns early, and otherwise the flags are
			// cleared so playback starts once.
			if (autoPlayTrackIndex >= 0)
			{
				boolean playingThisList = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or paused on another list,
				// so playback of this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!autoPlayOnStart)
					return;

				boolean playingThisList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
				{
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager == null)
			return;

		// The first fully visible row is saved; when no row is fully visible, 0 is stored instead.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		// save list position and player state
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (playlist != null)
				{
					// The playlist's player state and current index are stored next to the list
					// position; commit writes synchronously before onPause returns.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Without the menu item, the request is remembered in startProgressWhenReady and honoured
		// in onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The scroll offset is written only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (pendingAudioItem != null)
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored while the service is missing or plays another list, so
			// another screen's playback does not disturb this one.
			String action = intent.getAction();

			// do nothing if the audio service is playing another playlist
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
				intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);

				// The state arrives as a PlaybackState name; valueOf throws if the extra is
				// missing or unknown.
				switch (AudioService.PlaybackState.valueOf(sState))
				{
					// Preparing shows the pause button early, stops any blink and resets the time
					// to "0:00" before the new track starts.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					// Stopped resets the progress, shows play, and clears the title unless it is
					// the no_track placeholder.
					case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					// Playing goes through updateNowPlayingUi, which restarts the one-second
					// progress loop.
					case Playing:
					{
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}

					// Paused leaves the progress loop to end on its own and makes the time label
					// blink.
					case Paused:
					{
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after every state change so its rows can reflect the playing
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					final int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);

					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string; while the service is stopped, any other
				// text is blanked unless the title already shows no_track. For example, a stopped
				// service with title "" and new text "Song" leaves the title "".
				String nowPlayingText = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title; no toast is shown.
				String errorText = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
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

	private SharedPreferences getPrefs()
	{
		// Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE, separate from
		// the activity-private preferences that store the list position.
		return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		// Precedence: the saved preference first, then the playlist's mode, then the service's
		// mode, and finally SEQUENTIAL; an unknown saved name makes valueOf throw.
		String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The activity's list and the service's list, which may be the same object, both get the
		// new mode before it is persisted.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Repeat mode goes to the service through its setter and to the activity's list directly,
		// then is persisted under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for ringtones (type 1). It then sends the item, folder and type to
	 * SetRingtoneService, whose result comes back as the broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void startSetRingtone(int index, int type)
	{
		// make sure external storage is available
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			// Each failed check shows a toast naming the sound type through getSoundTypeName,
			// which accepts only 1, 2 and 4.
			Playlist p = playlist;
			if (p != null)
			{
				AudioItem item;
				if (p.isValidIndex(index))
					item = p.getItem(index);
				else
					item = null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", p.folder);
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

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void playTrack(int index)
	{
		// The playlist's cursor moves first, so the setPlaylist call below hands the service a
		// list whose current index is the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is looked up through the adapter; with no adapter, or no service, nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if ((selectedItem != null) && (audioService != null))
		{
			// set the playlist, so the current index will be valid
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the cached title view makes updateNowPlayingUi set the title from the new
			// track.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected updates the UI later.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlayingUi();
		}
	}

	private boolean isCachedFileExisting(String path)
	{
		// Requires the bound cache service to resolve the stored file name into a cache path; a
		// null or empty name counts as missing.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getCachePath(path)).exists();
	}

	private boolean isNewHtml(String uri)
	{
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 metabundle)
	{
		// clear the task and target item so as not to retry in the dialog
		trackInfoTask = null;
		// Both are cleared before the UI work is posted, so a later onPrepareDialog or saved state
		// does not start the same fetch again.
		pendingAudioItem = null;

		// Work on dialogs and fields is posted to the main-thread handler, so this method can also
		// be called from a task callback.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DLG_PROGRESS);

					String s;

					// Statistics are shown only for a real result; the empty TrackInfo2 is
					// detected by reference.
					if ((metabundle != null) && (metabundle != TrackInfo2.empty()))
					{
						String separator = System.getProperty("line.separator");

						// The song title is appended under the item title after a blank line; for
						// example, item "Radio" and song "Tune" give "Radio", an empty line, then
						// "Tune".
						trackInfoTitle = metabundle.getSongTitle().length() > 0 ? item.title + separator + separator + metabundle.getSongTitle() : item.title;

						// Lines for online/offline status, current and unique listeners, peak,
						// maximum and bitrate are joined with the platform line separator.
						s = getString(metabundle.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator;
						s += getString(R.string.metadata_current_listeners, Integer.valueOf(metabundle.currentListeners), Integer.valueOf(metabundle.uniqueListeners)) + separator;
						s += getString(R.string.metadata_peak_listeners, Integer.valueOf(metabundle.peakListeners)) + separator;
						s += getString(R.string.metadata_max_listeners, Integer.valueOf(metabundle.maxListeners)) + separator;
						s += getString(R.string.metadata_bitrate, Integer.valueOf(metabundle.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						s = "";
					}
					trackInfoShoutcast = s;

					// Artist, album and year are blanked so onPrepareDialog hides them; the
					// description comes from the item and the scroll resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DLG_TRACKINFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Maps the sound types 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;

		switch (type)
		{
			case 1:
				nameId = R.string.ringtone;
				break;

			case 2:
				nameId = R.string.notification_sound;
				break;

			case 4:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}
}
