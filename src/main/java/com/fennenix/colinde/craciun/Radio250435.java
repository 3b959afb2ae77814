/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * driven by a bound AudioService for playback and an AudioCacheService for downloaded copies. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Radio250435_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onCreate restores saved fields and starts the playlist work, onStart
 * binds the audio service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. A one-shot auto-play request is consumed by whichever of the service connection or
 * refreshPlaylistView first runs with both a playlist and a service present. Track context menus
 * lead to ringtone setting through a permission flow, sharing, downloads and a two-stage
 * track-info dialog.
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

public class Radio250435 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback
{
	/**
	 * Storage folder given to every PlaylistExpander this screen builds, for both the resource
	 * playlist and the expand request.
	 */
	static final private String DEFAULT_PLAYLIST_STORAGE_PATH = ("Radio250435" + "/" + "radio_playlist_886536_340820_250435");
	/**
	 * File the playlist manager loads from and saves to; the download action also builds its
	 * reload intent from it.
	 */
	static final private String DEFAULT_PLAYLIST_FILENAME = "Radio250435_playlist.json";

	/**
	 * Preferences file for PLAYLIST_MODE and REPEAT_MODE; the list scroll position and current
	 * track go to getPreferences instead.
	 */
	static final private String AUDIO_ACTIVITY_PREFS_NAME = "com.fennenix.colinde.craciun.AudioActivity";

	/**
	 * Managed dialog ids: DIALOG_GETTING_TRACK_INFO shows a spinner while metadata loads, and
	 * showTrackInfo then removes it and opens DIALOG_TRACK_INFO.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static helper shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	static private AndromoActivity.ActivityHelper parentActivityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Reconciles the cache service's records with the files on disk and with what the audio
	 * service is playing, then redraws the list if any record changed. The activity field must be
	 * set before execute, because doInBackground dereferences it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio250435 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		final protected Object doInBackground(Object[] arg1)
		{
			boolean isAudioPlaying;
			AudioItem audioItem;
			boolean isSame;
			String uri;
			boolean isCacheEnabled;
			boolean isDownloadable;
			int len;
			int i;
			AudioItem item;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			boolean updated = false;

			// With no playlist or no bound cache service nothing is checked and false is returned,
			// so onPostExecute leaves the list alone.
			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
			{
				// Both network flags are read once per run, so a change in network state during
				// the loop is seen only on the next run.
				isCacheEnabled = NetworkState.isCacheAllowed();
				isDownloadable = NetworkState.isDownloadAllowed();

				if (this.activity.audioService != null)
				{
					// When the service plays another playlist, audioItem is empty, so isSame is
					// false for every row and any row still marked PLAYING or STREAMING is set to
					// STOPPED below.
					isAudioPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					if (isAudioPlaying)
					{
						audioItem = this.activity.audioService.getCurrentItem();
					}
					else
					{
						audioItem = AudioItem.empty();
					}

					len = this.activity.playlist.size();
					for (i=0; (i < len) && (! isCancelled()); ++i)
					{
						item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							isSame = item.isSameAs(audioItem);

							if (this.activity.audioCacheService.isTracked(uri))
							{
								cacheItem = this.activity.audioCacheService.getItem(uri);
								// A record flagged downloaded loses the flag when caching is not
								// allowed or its file is gone; for example, with caching allowed
								// but the file deleted, setDownloaded(uri, false) runs and the
								// list is redrawn.
								if (cacheItem.downloaded)
								{
									if (! (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is confirmed when the
									// file exists and reset to NONE otherwise; both outcomes
									// change the record, so updated is set either way.
									if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Queued rows are submitted again only while downloads are
								// allowed, and items that are not downloadable or are live streams
								// stay queued.
								state = cacheItem.state;
								if (isDownloadable && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) &&
										(! item.type.isLiveStream())
										)
									{
										this.activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
									((! isAudioPlaying) || (! isSame)))
								{
									// A row left marked as playing or streaming is set to STOPPED
									// once it is not the service's current item of this playlist.
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The service's current track gets its live status: STREAMING or
							// PLAYING from isStreaming while playing, PAUSED while paused; any
							// other service state leaves the status set above.
							if (isSame && isAudioPlaying)
							{
								if (this.activity.audioService.isPlaying())
								{
									this.activity.audioCacheService.setStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else // audioService == null
				{
					// Without an audio service only the file checks run; playback statuses are
					// left as they are.
					len = this.activity.playlist.size();
					for (i=0; (i < len) && (! isCancelled()); ++i)
					{
						item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							if (this.activity.audioCacheService.isTracked(uri))
							{
								cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// The file is present, so nothing changed; continue skips
										// the updated flag at the end of the block.
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after setDownloaded or setStatus was called for
								// this item.
								updated = true;
							}
						}
					}
				}
			}

			// The boxed flag is read back by onPostExecute.
			return new Boolean(updated);
		}

		@Override
		final protected void onPostExecute(Object arg2)
		{
			Boolean updatedObj = (Boolean)arg2;

			// The adapter is redrawn only when a record changed and the task was not cancelled;
			// onStop cancels the task and drops the reference.
			if ((! isCancelled()) && updatedObj.booleanValue() && (this.activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The reconciliation task in flight, if any; onStop cancels it.
	 */
	private CacheSyncTask trackCacheTask;

	/**
	 * Playlist shown by the adapter; the service connection may swap in the service's own instance
	 * when the two match.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks, while serviceBindRequested keeps onStart and
	 * playTrack from binding twice before the connection arrives; onStop resets both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * One-shot auto-play request: startAutoPlay plays the first track, autoPlayTrackIndex (-1 for
	 * none) plays a given one, and both are cleared once tried.
	 */
	private boolean startAutoPlay;
	private int autoPlayTrackIndex = -1;

	/**
	 * playlistExpandable selects the manager-driven playlist; refreshActionNeeded keeps the
	 * refresh menu item; progressPending records a spinner requested before that item existed.
	 */
	private boolean playlistExpandable;
	private boolean isRetainingInstance;
	private boolean refreshActionNeeded;
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * White serves as the not-yet-resolved marker; onCreate replaces it with the theme's accent
	 * color.
	 */
	int accentColor = android.graphics.Color.WHITE;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheListener cacheServiceHolder;
	/**
	 * Ringtone request waiting on a permission: the type holds a menu group id 1 to 3, not a
	 * RingtoneManager constant, and -1 in either field means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneTrack = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
	 * queueing toasts.
	 */
	private Toast toast = null;

	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private int toolbarColor;
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private String statusText;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the maximum age when the saved playlist is
	 * loaded.
	 */
	static final private long AUTO_PLAYLIST_REFRESH_INTERVAL = (long)(1 * 24 * 60 * 60 * 1000); // 1 day

	/** To blink the progress */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread; task callbacks post dialog changes through it.
	 */
	final private Handler handler = new Handler();

	private View trackInfoView;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * showTrackInfo and onPrepareDialog compare stream URIs against this value through isNewHtml,
	 * and a URI equal to it gets empty info without a lookup; it is kept across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	private int displayRotation = -1;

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
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250435_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only when the shared helper reports it reachable for this
		// activity and the "material" key.
		return parentActivityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	static private String getEventName()
	{
		// Lowercasing "Radio" gives the event name "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(Radio250435.this);
		this.setToolbarTitle(R.string.Radio250435_activity_title);

		// The stub is swapped for the radio control layout; NO_ID as inflated id lets the inflated
		// root keep the id from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each control button is looked up once, cached, and wired to onClick when present; a
		// layout missing a button simply leaves it null.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, as it is used with no null check; fixed size
		// tells the RecyclerView that item changes do not resize it.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.accentColor == android.graphics.Color.WHITE)
		{
			this.accentColor = ColorUtil.getAccentColor(this);
		}

		// The local flag is also true while a track-info lookup was pending, so the playlist is
		// then loaded with a max age of 0 instead of one day.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
			{
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				// Restored status text is shown at once so the title survives rotation before the
				// service reconnects.
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh start; after recreation it is
			// set to -1 so rotating the screen does not start the track again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Plain auto-play applies to a fresh launch only, not to recreation and not to an opening
		// from a notification.
		this.startAutoPlay = ((savedInstanceState == null) && (! fromNotification));

		// When the manager is already loading, no second request is made; the result arrives
		// through PlaylistManagerReceiver once onStart registers it.
		if (! (Radio250435_PlaylistManager.isLoading(this)))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio250435_track_types, R.array.Radio250435_track_files);

			if (this.playlistExpandable)
			{
				this.refreshActionNeeded = true;
				// Expandable playlists are loaded from the saved file; the LOADED or NOT_LOADED
				// broadcast continues the flow.
				loadPlaylist(showingTrackInfo ? 0 : AUTO_PLAYLIST_REFRESH_INTERVAL);
			} else // resource playlist
			{
				// Resource playlists are built synchronously from four parallel arrays, so the
				// list is shown before onCreate returns.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = DEFAULT_PLAYLIST_STORAGE_PATH;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio250435_track_files,
						R.array.Radio250435_track_titles,
						R.array.Radio250435_track_descriptions,
						R.array.Radio250435_track_types
					);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else // playlist manager is already loading
		{
			// After recreation these flags came from the bundle; only a fresh start computes them
			// here.
			if (savedInstanceState == null)
			{
				this.refreshActionNeeded = this.playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio250435_track_types, R.array.Radio250435_track_files);
			}
			// The options menu usually does not exist yet, so this only records the request for
			// onCreateOptionsMenu.
			if (Radio250435_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and the
	 * next lookup of the view shows it.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	@Override
	public void onTrackClick(int trackIndex)
	{
		// Negative indices, such as an adapter's no-position value, are ignored.
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, hands the playlist to the service and sends a play
	 * intent carrying the track index. Without a bound service or an adapter item, only the index
	 * moves. When the service is not yet bound, the same intent is used to bind and the UI update
	 * waits for the connection.
	 */
	private void playTrack(int index)
	{
		PlaylistAdapter adapter;
		AudioItem item;

		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if ((item != null) && (this.audioService != null))
		{
			Intent intent;

			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi look it up again and reload
			// the title from the service.
			this.trackTitleView = null;
			if (! this.serviceBound)
			{
				this.serviceBindRequested = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks external storage, a valid index, a non-live item and, for ringtones, a phone radio,
	 * and shows a toast for the first check that fails. When all pass, SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		String state;
		state = Environment.getExternalStorageState();

		String s;
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem item;

				if (this.playlist.isValidIndex(index))
				{
					item = this.playlist.getItem(index);
				} else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
						return;
					}

					// A device with no phone radio cannot take a ringtone, though notification and
					// alarm sounds are still allowed.
					if((! hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Radio250435.this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each added item carries the track index as its item id and the action as its group id;
	 * onContextItemSelected decodes both, so these group numbers must match its constants.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		final int GROUP_INFO = 6;
		final int GROUP_RINGTONE = 1;
		final int GROUP_NOTIFICATION_SOUND = 2;
		final int GROUP_ALARM_SOUND = 3;
		final int GROUP_SHARE = 4;

		final boolean enableRingtone = this.ringtoneEnabled;
		final boolean enableNotificationSound = this.notificationSoundEnabled;
		final boolean enableAlarmSound = this.alarmSoundEnabled;

		AudioItem item;

		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(index))
			{
				item = this.playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item; the sound and share
					// entries depend only on a valid index and their flags.
					menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (enableRingtone && hasPhoneService())
				{
					menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (enableNotificationSound)
				{
					menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (enableAlarmSound)
				{
					menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled)
				{
					menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling by
	 * back press goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. Request code 50 brings the result to onActivityResult; declining or cancelling
	 * clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		this.pendingRingtoneType = ringtoneType;
		this.pendingRingtoneTrack = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingRingtoneTrack = -1;
				}
			}
		);
	}

	/**
	 * The group id 1 to 3 doubles as the permission request code, and onRequestPermissionsResult
	 * maps it back. For example, a notification-sound request uses code 2, and a grant runs
	 * setRingtone(track, TYPE_NOTIFICATION). The pending fields stay set while a request is out
	 * and are cleared once it resolves.
	 */
	private void setRingtoneWithPermission(int ringtoneType, final int index)
	{
		this.pendingRingtoneType = ringtoneType;
		this.pendingRingtoneTrack = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously*
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case Dialog.BUTTON_POSITIVE:
								// The stored pending type is the same group id, so the result
								// lands in the matching case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio250435.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingRingtoneTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingRingtoneTrack = -1;
						}
					}
				);
			} else
			{
				// No explanation, request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else // already allowed
		{
			// With storage permission already granted, the group id maps straight to its
			// RingtoneManager type and the pending request is cleared.
			switch (ringtoneType)
			{
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingRingtoneType = -1;
			this.pendingRingtoneTrack = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 no user grant is needed to write system settings, so this reports
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else
		{
			return true;
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; otherwise only
		// PHONE_TYPE_NONE counts as none.
		return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int FLAGS = 0;

		final int GROUP_INFO = 6;
		final int GROUP_PREVIEW = 14;
		final int GROUP_PLAY = 15;
		final int GROUP_PAUSE = 16;
		final int GROUP_STOP = 17;
		final int GROUP_RINGTONE = 1;
		final int GROUP_NOTIFICATION_SOUND = 2;
		final int GROUP_ALARM_SOUND = 3;
		final int GROUP_SHARE = 4;
		final int GROUP_DOWNLOAD = 11;
		final int GROUP_DOWNLOAD_IN_QUEUE = 12;
		final int GROUP_CANCEL_DOWNLOAD = 13;
		final int GROUP_CLEAR_QUEUE = 18;
		final int GROUP_DELETE_DOWNLOADED = 19;

		int itemIndex = item.getItemId();
		// An item id of -1 means the item is not a track entry, so the base class handles it.
		if (itemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem audioItem;
		RecyclerView.Adapter adapter;
		boolean updated = false;
		Intent intent = null;

		switch (groupId)
		{
		// The chosen item is stored before the progress dialog opens, because onPrepareDialog
		// reads pendingTrackInfoItem to start the lookup.
		case GROUP_INFO:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					this.pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case GROUP_RINGTONE:
			// Each sound action first makes sure system settings can be written; otherwise the
			// write-settings screen is requested and onActivityResult resumes the flow.
			if (this.ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(GROUP_RINGTONE, itemIndex);
				} else
				{
					requestWriteSettingsPermission(GROUP_RINGTONE, itemIndex);
				}
			}
			break;
		case GROUP_NOTIFICATION_SOUND:
			if (this.notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(GROUP_NOTIFICATION_SOUND, itemIndex);
				} else
				{
					requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, itemIndex);
				}
			}
			break;
		case GROUP_ALARM_SOUND:
			if (this.alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(GROUP_ALARM_SOUND, itemIndex);
				} else
				{
					requestWriteSettingsPermission(GROUP_ALARM_SOUND, itemIndex);
				}
			}
			break;
		case GROUP_SHARE:
			if (this.shareEnabled)
			{
				String text;

				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						text = describeTrack(audioItem);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, ColorUtil.getName(this, this.accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		// Builds an AudioService play intent for this track, player type 3, playlist id, manager
		// prefix, title and a PendingIntent that reloads the saved playlist. Wrapped in its own
		// PendingIntent, it is passed as the action to run once the download completes. A bound
		// cache service takes it directly; otherwise AudioCacheService is started with a DOWNLOAD
		// intent.
		case GROUP_DOWNLOAD:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(itemIndex);
				if ((audioItem != null) && (audioItem.isDownloadable()) && (! audioItem.type.isLiveStream()))
				{
					// A new request code from IdGenerator per PendingIntent, since PendingIntents
					// differing only in extras are otherwise matched as one.
					int request = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					intent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", itemIndex);
					intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
					{
						intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX", Radio250435_PlaylistManager.getActionPrefix());
					if ((title != null) && (! (title.isEmpty())))
					{
						intent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
					}
					Intent loadIntent = Radio250435_PlaylistManager.createLoadIntent(this, Radio250435.DEFAULT_PLAYLIST_FILENAME);
					intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, FLAGS));
					PendingIntent pendingIntent = PendingIntent.getService(this, request, intent, FLAGS);

					if (pendingIntent != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else
						{
							Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same path as a download but with autoplay off, so the file is only queued.
		case GROUP_DOWNLOAD_IN_QUEUE:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(itemIndex);
				if ((audioItem != null) && (audioItem.isDownloadable()) && (! audioItem.type.isLiveStream()))
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.enqueueDownload(audioItem.uri);
					} else
					{
						intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the selection is ignored.
		case GROUP_CANCEL_DOWNLOAD:
			if ((this.playlist != null) && (this.audioCacheService != null))
			{
				audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					this.audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case GROUP_PREVIEW:
		case GROUP_PLAY:
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case GROUP_PAUSE:
			if ((this.audioService != null) && (this.playlist != null))
			{
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track; otherwise the selection is ignored.
				if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getPauseAction(), null, Radio250435.this, this.audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_STOP:
			if ((this.audioService != null) && (this.playlist != null))
			{
				if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getStopAction(), null, Radio250435.this, this.audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_CLEAR_QUEUE:
			if ((this.audioService != null) && (this.playlist != null))
			{
				// For the current track, playback stops and its saved progress resets to 0; for
				// any other row with a cache service, only the progress resets. The list is
				// redrawn in both cases.
				if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
					}
					updated = true;
				} else if (this.audioCacheService != null)
				{
					this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
					updated = true;
				}
				if (updated)
				{
					adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case GROUP_DELETE_DOWNLOADED:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.deleteCachedFile(audioItem.uri);
					} else
					{
						intent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every recognised group reports handled, even when its conditions led to no action.
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds a space and the URI when
	 * the item has a URL, and wraps the result in the listening_to string. For example, title
	 * "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". An item with no
	 * title falls back to its URI, and a null item formats empty text.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String s, title, artist, album, year;
		boolean hasArtist, hasAlbum, hasYear;
		StringBuilder sb;
		String text = "";

		if (audioItem != null)
		{
			title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				hasArtist = ((artist != null) && (artist.length() > 0));
				hasAlbum = ((album != null) && (album.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear)
				{
					s = title + " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
						{
							s += (", " + album);
						}
						if (hasYear)
						{
							sb = new StringBuilder();
							sb.append(s);
							sb.append(", ");
							sb.append(year);
							s = sb.toString();
						}
					} else // no artist
					{
						if (hasAlbum)
						{
							s += album;
							if (hasYear)
							{
								sb = new StringBuilder();
								sb.append(s);
								sb.append(", ");
								sb.append(year);
								s = sb.toString();
							}
						} else if (hasYear)
						{
							// The year is the first part inside the brackets here, so no comma
							// goes before it; year "1999" alone gives "Song (1999)".
							sb = new StringBuilder();
							sb.append(s);
							sb.append(year);
							s = sb.toString();
						}
					}
					s += ")";
					title = s;
				}
				text = title;
				if (audioItem.hasUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
			{
				text = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar with an icon when enabled and removed from the menu
		// otherwise.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now that the item can be found.
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				this.showRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void showRefreshProgress()
	{
		// The refresh item's expanded action view acts as the spinner; without the item, the
		// request is recorded for onCreateOptionsMenu.
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
		} else
		{
			this.progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.progressPending = false;
	}

	private boolean isNewHtml(String html)
	{
		// A null URI never counts as new; any other value counts unless it equals lastBadHtml.
		return ((html != null) && (! html.equals(this.lastBadHtml)));
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; its result may be null, which later
			// checks allow for.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			// A service paused on this playlist makes the time display blink on reconnect.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}

			if ((Radio250435.this.playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// The service has no playlist yet, so hand ours over
					audioService.setPlaylist(Radio250435.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else
				{
					// When the two playlists match, the service's instance replaces ours so the
					// rows show its current index and state.
					if (Radio250435.this.playlist.matches(servicePlaylist))
					{
						Radio250435.this.playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter;
						adapter = (PlaylistAdapter)Radio250435.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track from the launching intent wins over plain auto-play. Both
				// flags are cleared, so a later reconnect does not start playback again. Either
				// plays only when it cuts into no other audio.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// canStart is false when the service is paused on this same playlist or busy
				// playing, so reopening the screen does not cut in; for example, paused on another
				// playlist lets the requested track start.
				if (autoPlayTrackIndex >= 0)
				{
					if (canStart)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					startAutoPlay = false;
				} else if (startAutoPlay)
				{
					if (canStart)
					{
						playTrack(0);
					}
					startAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the old service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file becomes active and this screen's own cache file is merged into
			// it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio250435_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The connection loss clears the bound flag and the cache listener holder.
			cacheServiceHolder = null;
		}
	};

	private void updatePlaybackUi()
	{
		// Works only while the service plays this playlist. The title is reloaded only when the
		// cached view was cleared, a position of -1 shows "0:00", and a playing service starts the
		// one-second progress updates.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (! audioService.hasCurrentTrack())
			{
				setCurrentTime("0:00");
			} else // hasCurrentTrack()
			{
				int seconds;
				if (this.trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				seconds = audioService.getPosition();
				if (seconds != -1)
				{
					setCurrentTime(TimeFormatter.format(seconds));
				} else
				{
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && (this.currentTimeView != null))
				{
					// Each call posts one more updater run; progressUpdater then reposts itself
					// while playback continues.
					this.currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			}

			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String typeName, text;
			RecyclerView.Adapter adapter;

			// Broadcasts are ignored unless the service is playing this playlist.
			if (! (isPlayingThisPlaylist()))
			{
				return;
			}

			if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action))
			{
				typeName = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
				intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws on a missing or unknown state name, so the service must send
				// one of the PlaybackState names.
				switch (AudioService.PlaybackState.valueOf(typeName))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((progressBlinker != null) && (currentTimeView != null))
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// On stop, the seek bar and time reset, and the title is cleared unless it shows
				// the no-track text.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if ((progressBlinker != null) && (currentTimeView != null))
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if ((progressBlinker != null) && (currentTimeView != null))
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Pause makes the time display blink; the states above stop the blinking and leave
				// the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so row indicators follow the service.
				adapter = Radio250435.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is in the same units as getPosition, which TimeFormatter turns into
				// the time text.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows the no-track label. A stopped service with some other status
				// shown gets a blank title instead of the new text.
				text = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
				{
					// Show empty text when the playlist is stopped
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title only when the broadcast carries one.
				text = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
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
			if (! "com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean setServicePlaylist = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;

			if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The check compares against the old playlist, so it must run before playlist is
				// replaced below.
				if ((audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)))
				{
					setServicePlaylist = true;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				// The manager's current playlist is adopted with this screen's repeat and shuffle
				// modes, brought in line with the service, shown, and saved back.
				loadedPlaylist = Radio250435_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (setServicePlaylist)
					{
						// setServicePlaylist is true only with a non-null service, so this
						// dereference is covered.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			} else if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was available, so one is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the load case but without saving here, since the expand intent already
				// asks the manager to save; the spinner is hidden afterwards.
				if ((audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)))
				{
					setServicePlaylist = true;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio250435_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (setServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING has work
				// to do, which is to hide the spinner.
				String status = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reads the position, updates the seek bar or only the time text, and reposts itself every
	 * 1000 ms while the service is playing, so updates stop once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			int seconds = 0;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					seconds = audioService.getPosition();
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else
					{
						seekBar.setProgress(seconds);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				} else
				{
					seconds = audioService.getPosition();
					if (seconds != -1)
					{
						setCurrentTime(TimeFormatter.format(seconds));
					} else
					{
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible; the receiver starts it on pause
	 * and stops it on other states, forcing the text visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing this playlist; otherwise play is shown, so at most one
		// of the two is visible.
		boolean show = (playing && isPlayingThisPlaylist());

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (show)
			{
				this.playButton.setVisibility(View.GONE);
			} else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (show)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Play always restarts the playlist's current index, or 0 without a playlist, with
				// player type 3.
				intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev)
		{
			// Previous and next go to the service while it plays this playlist; otherwise only the
			// local index moves and the list is redrawn.
			if (this.isPlayingThisPlaylist())
			{
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next)
		{
			if (this.isPlayingThisPlaylist())
			{
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the
			// mode counts as OFF, so the first tap picks ONE_TRACK.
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
		} else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored or current mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			SharedPreferences.Editor editor;
			// The first fully visible row is saved; NO_POSITION, for example when no row is fully
			// visible, is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())));
	}

	private boolean isCachedFileAvailable(String filePath)
	{
		// A null or empty file name counts as unavailable; otherwise the cache service resolves
		// the path and the file must exist.
		return ((this.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
			new File(this.audioCacheService.getCachePath(filePath)).exists());
	}

	// Carries the service's current track over into a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service still holds our current instance, its index is kept as it is;
				// an unrelated new playlist leaves the service untouched.
				if (! servicePlaylist.isIdentical(this.playlist))
				{
					if (! servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is reused only if it still points at the service's
					// current item; otherwise the item is looked up in the new list, first by item
					// and then by URI. For example, index 4 holding another track after a reorder,
					// with the current item found at 2, sets the new playlist's index to 2.
					if ((index == -1) || (! AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, and in every path past the
				// null check the service switches to it.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
		// copy older than maxAgeMillis is the manager's concern.
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.LOAD", null, Radio250435.this, Radio250435_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", Radio250435.DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.SAVE", null, Radio250435.this, Radio250435_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", Radio250435.DEFAULT_PLAYLIST_FILENAME);
		// The SAVE intent carries only the file name, so the playlist is handed to the manager
		// through setCurrentPlaylist before the service starts.
		Radio250435_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.action.EXPAND", null, Radio250435.this.getApplicationContext(), Radio250435_PlaylistManager.class);
		// The expander is set up with storage path and modes but no tracks; the track arrays go to
		// the manager as resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = DEFAULT_PLAYLIST_STORAGE_PATH;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio250435_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio250435_track_files);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio250435_track_titles);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio250435_track_descriptions);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio250435_track_types);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", Radio250435.DEFAULT_PLAYLIST_FILENAME);
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// save.
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		boolean currentPlaylist;

		if (this.recyclerView == null)
		{
			return;
		}
		if (this.recyclerView.getAdapter() == null)
		{
			// On first use the adapter is created with this activity as its click listener,
			// context-menu callback and context; later calls only swap the playlist.
			this.recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				this.playlist,
				R.layout.audio_list_row_radio250435
			));
		} else
		{
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter)(this.recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// The saved scroll position from savePlaylistState is restored each time the list is
			// refreshed.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play here only runs while the service is stopped, or when it is paused on a
		// different playlist. The request is used up either way.
		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrackIndex >= 0)
			{
				currentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) ||
					((this.audioService.isPaused()) && (! currentPlaylist))
					)
				{
					this.playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			} else
			{
				if (! (this.startAutoPlay))
				{
					return;
				}
				currentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) ||
					((this.audioService.isPaused()) && (! currentPlaylist))
					)
				{
					this.playTrack(0);
				}
			}

			this.startAutoPlay = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode;

		SharedPreferences preferences = getAudioPrefs();
		String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		// A stored name that is not a ShuffleMode constant makes valueOf throw; with no stored
		// name the mode comes from the playlist, then the service, then SEQUENTIAL.
		shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	static private Playlist.RepeatMode getRepeatMode()
	{
		// OFF in every case, so loaded and expanded playlists start with repeat off whatever
		// setRepeatMode stored.
		return Playlist.RepeatMode.OFF;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
	{
		Playlist playlist = null;

		if (this.playlist != null)
		{
			// The mode goes to both this playlist and the service's, which may be the same object,
			// and is then persisted.
			this.playlist.shuffleMode = mode;
		}
		if (this.audioService != null)
		{
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (this.audioService != null)
		{
			// The service gets the mode through its setter, the local playlist by field, and the
			// choice is persisted under REPEAT_MODE.
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void applyThemeColor(int baseColor)
	{
		int toolbarTheme;

		// -1 takes the text color from the toolbar theme. As an ARGB int -1 is opaque white, so
		// passing white also selects the theme color.
		if (baseColor == -1)
		{
			toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else
		{
			this.textColor = baseColor;
		}

		// The secondary color starts equal to the text color and is refined from the toolbar theme
		// when that attribute resolves.
		this.secondaryColor = this.textColor;
		toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.textColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
		// color.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(this.textColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(this.textColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the control bar color unchanged, while the foreground always
		// reapplies the theme colors.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 comes from the write-settings screen; when writing is now allowed and a
		// request is pending, the storage-permission step continues.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((this.pendingRingtoneType != -1) && (this.pendingRingtoneTrack != -1))
				{
					setRingtoneWithPermission(this.pendingRingtoneType, this.pendingRingtoneTrack);
				}
			} else
			{
				this.pendingRingtoneType = -1;
				this.pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the group ids used as request codes; an empty grantResults array, as
		// when the request is interrupted, counts as a denial.
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, other request codes included.
		this.pendingRingtoneType = -1;
		this.pendingRingtoneTrack = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start; the START action with player type 3 creates the service
		// if needed, and the connection callback finishes the setup.
		if ((! (this.serviceBound)) && (! (this.serviceBindRequested)))
		{
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, Radio250435.this, AudioService.class);
			intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
			Radio250435.this.
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent; onStop unregisters them and
		// clears the fields so the next start registers fresh ones.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250435.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// The UI is brought up to date at once when the service was already bound; otherwise the
		// connection callback does it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (this.playlistExpandable && (! Radio250435_PlaylistManager.isSaving(this)))
		{
			savePlaylist();
		}
		if (this.trackCacheTask != null)
		{
			this.trackCacheTask.cancel(true);
			this.trackCacheTask = null;
		}
		if (this.serviceBound)
		{
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next updates look them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// A running track-info lookup is cancelled and the service reference released before the
		// activity goes away.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Clears the task and pending item at once, then posts to the main thread, where the progress
	 * dialog is removed, the fields are filled and the info dialog opens scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null)
		{
			this.handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						fillTrackInfo(audioItem, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(audioItem.uri);
					}
				}
			);
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info)
	{
		String shoutcast;

		// TrackInfo2.empty() is compared by identity and means the lookup returned nothing. Only
		// real metadata fills the listener and bitrate lines.
		if ((info != null) && (info != TrackInfo2.empty()))
		{
			String s = System.getProperty("line.separator");
			// A non-empty song title from the stream is added under the track title after two line
			// separators.
			this.trackInfoTitle = (info.getSongTitle().length() > 0) ? (audioItem.title + s + s + info.getSongTitle()) : audioItem.title;

			// Five lines: online or offline from a non-zero status, current and unique listeners,
			// peak, maximum and bitrate.
			shoutcast =
				getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
				getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + s +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + s +
				getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + s +
				getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else // no metadata
		{
			this.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept for onPrepareDialog to fill and for onSaveInstanceState to
			// read the scroll offset.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismissing by OK or by cancel clears showingTrackInfo, so recreation
						// does not reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the spinner cancels the lookup and drops the dialog so it is
					// rebuilt fresh next time.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View view = null;
		TextView text = null;

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null)
			{
				// Live streams get a StreamInfoTask unless their URI equals lastBadHtml, which
				// shows empty info straight away; other items use an asset lookup for assets and a
				// Shoutcast lookup otherwise.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						this.pendingTrackInfoItem = audioItem;
						TrackInfoResultListener listener = new TrackInfoResultListener(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else
				{
					this.pendingTrackInfoItem = audioItem;
					TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						String uri, folder;
						try
						{
							uri = audioItem.uri;
							folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset path; for example,
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							if ((folder != null) && (! "".equals(folder)))
							{
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException exception)
						{
							// An asset that cannot be opened clears the lookup state and posts
							// ShowTrackInfoRunnable instead.
							exception.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null)
							{
								this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else
					{
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else // no item
			{
				if (this.handler != null)
				{
					// With no pending item, the error runnable is posted to the main thread.
					this.handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		case DIALOG_TRACK_INFO:
			// The info dialog is filled only while showingTrackInfo is set and its view exists.
			if (! (this.showingTrackInfo))
			{
				break;
			}
			if (trackInfoView == null)
			{
				break;
			}

			view = trackInfoView;

			text = (TextView)view.findViewById(R.id.title_text);
			if (text != null)
			{
				text.setText(
					(trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title)
				);
			}

			View headingView;
			View lineView;

			headingView = view.findViewById(R.id.artist_heading);
			lineView = view.findViewById(R.id.artist_line);
			text = (TextView)view.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown together when its value is
			// non-empty and hidden together otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			headingView = view.findViewById(R.id.album_heading);
			lineView = view.findViewById(R.id.album_line);
			text = (TextView)view.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			headingView = view.findViewById(R.id.year_heading);
			lineView = view.findViewById(R.id.year_line);
			text = (TextView)view.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			headingView = view.findViewById(R.id.shoutcast_heading);
			lineView = view.findViewById(R.id.shoutcast_line);
			text = (TextView)view.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			headingView = view.findViewById(R.id.description_heading);
			lineView = view.findViewById(R.id.description_line);
			text = (TextView)view.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Scrolling is posted so it runs after the dialog lays out its content;
						// before that the offset would have nothing to scroll.
						scrollView.post(new Runnable()
						{

							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (text != null)
				{
					text.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable playlist checks the manager's stored status: EXPANDED
		// rebuilds it, SAVED reloads it with the one-day age limit, and any other status does
		// nothing.
		if (this.playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Radio250435_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AUTO_PLAYLIST_REFRESH_INTERVAL);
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
	protected void onPause()
	{
		super.onPause();

		// The scroll position and current track are saved every time the screen leaves the
		// foreground.
		savePlaylistState();

		this.isRetainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// These keys are the ones onCreate reads back; the pending item is written only when a
		// lookup is in progress.
		if (this.pendingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", this.lastBadHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && (trackInfoView != null))
		{
			// The scroll offset is read from the live dialog view, since trackInfoScrollY holds
			// only the offset from the last restore.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", this.progressPending);
		state.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		state.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change is recreating the activity; onPause resets it.
		this.isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// Going to the current track only shows a toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before rebuilding so the refreshed list returns to it.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
		{
			String text = "";
			// Sharing prefers the service's now-playing text plus the item URL, then the
			// playlist's current track, then the accent color's name in the listening_to string.
			if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
			{
				String nowPlaying = this.audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && (! (nowPlaying.equals(getString(R.string.no_track)))))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem audioItem = this.audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.hasUrl()))
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
			{
				text = describeTrack(this.playlist.getCurrentItem());
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, ColorUtil.getName(this, this.accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the base class also receives these items after the mode is
			// applied.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (! handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}
}
