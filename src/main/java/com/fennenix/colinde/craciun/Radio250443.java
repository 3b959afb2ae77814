/*
 * Runs a radio playlist screen: it lists tracks, binds AudioService for playback and
 * AudioCacheService for downloads, and mirrors playback in the title, time text, seek bar and
 * play/pause buttons. The playlist comes from one of two places. Either it is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Radio250443_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts. The activity's playlist and the service's are compared with matches() when binding,
 * after each load or expand, and before a control acts. So a control either commands the service
 * or only moves the local cursor. onStart binds and registers receivers, and onStop undoes both.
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
 * Implements the list's click and context-menu callbacks itself, so refreshPlaylistAdapter can
 * hand this activity to PlaylistAdapter as context, click listener and context-menu callback at
 * once.
 */
public class Radio250443 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCallback {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable is its only user here, passing
	 * the key "material".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set by onToolbarSwatchReady whenever a color other than -1 arrives, and painted onto the
	 * music controls background at the same moment.
	 */
	private int swatchColor;
	/**
	 * Filled once in onCreate from ColorUtil.getAccentColor while it still holds -1. It is later
	 * passed to ColorUtil.getName to build the share text used when no track text is available.
	 */
	int fallbackNameResId = -1;

	/*
	 * Ringtone type and track index waiting on a permission request.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart, so it follows preference changes made
	 * while the screen was stopped.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Last text handed to setTrackTitle. It is saved under StatusText so a recreated screen shows
	 * the same title. It is also compared with the no_track string to decide whether the title is
	 * blanked when playback stops.
	 */
	private String statusText;

	/**
	 * Contents of track info dialog 2. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they survive recreation through the TrackInfo* bundle keys. A null or empty field hides its
	 * whole section in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's description. It is captured in onSaveInstanceState only while
	 * the dialog shows, and applied again by a posted scrollTo. showTrackInfo resets it to 0 for
	 * each new track.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be open; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Track whose info is being fetched behind progress dialog 3. onPrepareDialog starts the fetch
	 * for it, and onSaveInstanceState parcels it, so a recreated screen knows a fetch was under
	 * way. showTrackInfo and a failed asset open clear it, and so do cancelling the dialog and
	 * onDestroy.
	 */
	AudioItem pendingTrack;
	/**
	 * Task now fetching track info, kept so cancelling dialog 3 or destroying the activity can
	 * call cancel(true) on it.
	 */
	TrackInfoTask activeTrackTask;
	/**
	 * Stream URL that isNewHtml refuses, so info for it is shown empty instead of fetched. Being
	 * volatile, a write from another thread is seen by the UI thread. It is restored from the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;

	/**
	 * Each receiver is non-null exactly while registered with broadcastManager. onStart creates
	 * and registers one only when it is null, and onStop unregisters it and sets it back to null,
	 * so repeated starts never register twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Bound playback service. It is null until playerConnection connects and again after
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with an explicit intent, or are skipped.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * True when Radio250443_PlaylistManager owns the playlist (load, expand, save) rather than a
	 * one-time build from resources. It decides the work done in onRestart and onStop and is kept
	 * across recreation.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * Keeps the refresh entry in the options menu; set only for playlists that can be expanded.
	 */
	private boolean refreshNeeded;

	/**
	 * Views here are looked up lazily on first use and then cached. onStop clears titleView and
	 * seekBar, and playTrackAt clears titleView, so the next use looks them up again.
	 */
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheListener pendingLoader;
	private Radio250443.CacheSyncTask cacheTask;

	/**
	 * Tint for the transport buttons and texts. applyToolbarColors replaces it, taking the color
	 * from the toolbar theme or from the swatch's alternate color.
	 */
	private int controlColor = -536870913;
	private int controlColorAlt = -536870913;

	/**
	 * serviceBinding marks a bindService call already issued, so onStart does not bind again
	 * before the connection arrives; serviceBound turns true on connect. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * One-shot auto-play requests set in onCreate. autoPlayTrack is the launch intent's
	 * AutoPlayTrack index, or -1 for none, and autoPlayPending asks for the first track. Whichever
	 * of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
	 * uses them and clears them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu and the matching actions in onContextItemSelected. shareVisible decides whether share
	 * appears in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * refreshItem is the menu's refresh entry, or null before the menu exists or when refresh is
	 * hidden. refreshSpinning records a spinner request made while it was null, so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;

	private boolean cacheBound;

	private boolean blinkState = false;

	/**
	 * Built with the no-argument constructor during construction, so its posts run on the thread
	 * that created the activity; track info results and error runnables go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate, or -1 when no display was returned.
	 */
	private int screenRotation = -1;

	/**
	 * On connect it settles which playlist the service plays, refreshes the controls, then uses at
	 * most one pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)rawBinder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused on this playlist restarts the blinking of the time text
			// that marks the paused state.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlinking();
			}

			// A service with no or an empty playlist receives ours. A service holding a matching
			// playlist keeps its own instance, and the activity and the adapter switch to it, so
			// both sides share one object and one cursor. A service busy with a different playlist
			// is left as it is.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// An explicit track from the launch intent wins over the generic auto-play of the
				// first track, and each request is used only once. Either plays only when it cuts
				// into no other audio.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// Example: a launch with AutoPlayTrack 2 while the service is paused on another
				// playlist gives canStart true and plays track 2. Paused on this same playlist,
				// canStart is false and the request is dropped. The return also skips the
				// first-track auto-play.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canStart) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On every connect the cache service is first switched to audio_cache.dat, and then
	 * Radio250443_cache.dat is passed to mergeAndDelete, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)rawBinder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio250443_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Losing the cache service also drops pendingLoader.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Toggles the time text on and off while playback is paused.
	private Blinker blinkTask = new Blinker(() -> {
		if (timeView != null) {
			timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
			blinkState = !blinkState;
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself only while isPlaying()
	 * is true, so it stops by itself on pause or stop. A position of -1 shows "0:00", though the
	 * seek bar still receives -1. It posts through the seek bar when one is cached and through
	 * timeView otherwise. refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by showWriteSettingsPermission. If access
		// is now granted and a ringtone request is still pending, the flow resumes at the
		// storage-permission step. Otherwise the pending type and index are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingItemIndex != -1)) {
					requestStoragePermissionFor(pendingType, pendingItemIndex);
				}
			} else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Play, pause and stop send the service's own action strings through startService and do
		// nothing before the service is bound. Next and previous also work without the service by
		// moving the local cursor.
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// Play first hands this playlist to the service, then asks it to play the
					// playlist's current index, or 0 with no playlist, with player type 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.next: {
				// When the service plays this playlist, next goes to it. Otherwise only the local
				// cursor advances in MANUAL mode and the list redraws to mark the new current row;
				// no playback starts.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Reads the mode through getShuffleMode, so the toggle follows the saved
				// preference even before a playlist exists; anything but SEQUENTIAL switches back
				// to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist as OFF. Each step updates the service and the playlist, saves the mode
				// and toasts its name.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Each context-menu item's id is the track index and its group is the action, as set in
		// onCreateTrackContextMenu and elsewhere. An id of -1 carries no track.
		int index = menuItem.getItemId();
		// An item whose group is not listed below goes to super. So does an item without a track.
		if (index != -1) {
			AudioItem audioItem;
			switch (menuItem.getGroupId()) {
				// Groups 1 to 3 run the ringtone flow. With write-settings access, it goes
				// straight to the storage-permission step. Without it, it first opens the
				// write-settings request. Both paths remember type and index in pendingType and
				// pendingItemIndex.
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(1, index);
						} else {
							showWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(2, index);
						} else {
							showWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(3, index);
						} else {
							showWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {
					// Share sends the track's formatted now-playing text as plain text. A missing
					// playlist or item shows an error toast instead and nothing is sent.
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String share = buildNowPlayingText(audioItem);
								if (share.length() == 0) {
									share = getString(R.string.listening_to, ColorUtil.getName(this, fallbackNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, share);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case 6: {
					// Stores the track and opens progress dialog 3; onPrepareDialog then starts
					// the info fetch for pendingTrack.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Download-then-play runs only for downloadable tracks that are not
							// live streams. A play request is built with this index, the playlist
							// id, the manager prefix and the title, plus a PendingIntent that
							// reloads Radio250443_playlist.json. It is wrapped in a PendingIntent
							// and handed over with the download, directly when the cache service
							// is bound, else by a DOWNLOAD intent with AUTOPLAY.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator.
								// With flags 0, an earlier PendingIntent with an equal intent and
								// code would otherwise be returned as is, still carrying its old
								// extras.
								final int pendingServiceId = IdGenerator.next();
								Playlist playlst = playlist;
								String trackFile = audioItem.title;
								Intent playTrack = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY", null, this, AudioService.class);
								playTrack.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
								playTrack.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
								if (playlst != null) {
									playTrack.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID", playlst.id);
								}
								playTrack.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX", Radio250443_PlaylistManager.getActionPrefix());
								if ((trackFile != null) && !trackFile.isEmpty()) {
									playTrack.putExtra("com.fennenix.colinde.craciun.extra.TITLE", trackFile);
								}
								Intent playlistLoadIntent = Radio250443_PlaylistManager.createLoadIntent(this, "Radio250443_playlist.json");
								playTrack.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
								PendingIntent pendingPlay = PendingIntent.getService(this, pendingServiceId, playTrack, 0);
								// A null PendingIntent shows an error toast and returns early,
								// which skips the analytics calls below.
								if (pendingPlay != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, pendingPlay);
									} else {
										Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT", pendingPlay);
										startService(downloadIntent);
									}
									buildEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								/*
								 * Just go ahead and do the download, if play
								 * has not been requested.
								 */
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it, or without the
						// item, nothing happens and the item still counts as handled.
						if (audioCacheService != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 14:
				case 15: {
					// Both groups play the track at the chosen index and then run the analytics
					// calls.
					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null) {
						// Pause acts only when the service holds this playlist and the chosen
						// index is its current track, so a menu opened on another row changes
						// nothing.
						boolean matches = (playlist != null ? playlist.matches(audioService.getPlaylist()) : false);
						if (matches && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null) {
						// Same guard as pause: stop is sent only for the current track of the
						// playlist the service holds.
						boolean matches = (playlist != null ? playlist.matches(audioService.getPlaylist()) : false);
						if (matches && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						// Resets the track's saved progress to 0. For the current track, playback
						// stops first. The list redraws only when something changed, which for any
						// other track needs the bound cache service.
						boolean changed = false;
						boolean matches = playlist.matches(audioService.getPlaylist());
						if (matches && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletes the cached copy, directly through the bound service or else
							// through a DELETE intent naming the track URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.fennenix.colinde.craciun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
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
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250443_activity_title);
		// The radio controls layout is inflated into the music_controls stub. NO_ID keeps the
		// inflated root's own id, and a null result hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			int resId = R.layout.radio_controls;
			musicControls.setLayoutResource(resId);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only when not already cached and gets this activity as its
		// click listener; a button missing from the layout is skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView its own size does not depend on the adapter's contents, so adapter
		// updates do not force a relayout of the list itself.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameResId == -1) {
			fallbackNameResId = ColorUtil.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		// After recreation, a parcelled pendingTrack means a fetch was under way, so it counts
		// like an open info dialog when choosing the max age for loading below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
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
		}

		boolean fromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// AutoPlayTrack is read only on a fresh start, so a rotation never replays it. A
			// launch from a notification suppresses the first-track auto-play.
			autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// While the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the playlist. Only a fresh start recomputes expandability here,
		// and the spinner starts only for an expansion.
		if (Radio250443_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio250443_track_types, R.array.Radio250443_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio250443_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250443_track_types, R.array.Radio250443_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist; a day-old copy is enough unless track info is being shown.
				loadPlaylist(((showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24L));
			} else {
				// A playlist that cannot be expanded is built here once from the four track
				// arrays, with the saved shuffle mode and repeat OFF, and shown at once without
				// the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio250443/radio_playlist_886536_340820_250443";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio250443_track_files, R.array.Radio250443_track_titles, R.array.Radio250443_track_descriptions, R.array.Radio250443_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors take the tint from the toolbar theme until a swatch
		// arrives through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view. It is inflated once and kept in trackInfoView, so
		// onPrepareDialog and onSaveInstanceState can reach its children. Dialog 3 is an
		// indeterminate progress dialog. Cancelling it stops the running fetch, forgets the track
		// and removes the dialog, so the dialog is built anew next time.
		Dialog result = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				result = dialog;
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (activeTrackTask != null) {
							activeTrackTask.cancel(true);
							activeTrackTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the action bar when visible and removed otherwise. The refresh entry
		// stays only when refreshNeeded. A spinner requested before the menu existed is replayed
		// here through refreshSpinning.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (activeTrackTask != null) {
			activeTrackTask.cancel(true);
			activeTrackTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled items. The shuffle items, and the repeat items when there is no
		// playlist, also go on to super.
		boolean handled = true;
		/* Handle item selection */
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Radio250443.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// Saves the list position and playback state, then asks the manager to rebuild the
				// playlist from resources.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.share: {
				String share = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder,
				// followed by the current item's URL. Example: text "Song" plus a URL gives the
				// listening_to text for "Song", a space, then the URL. Without a current track in
				// the service, the playlist's current item is used, and with nothing at all, the
				// ColorUtil name.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (share.length() > 0) {
							share = share + " ";
						}
						share = share + currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						share = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, ColorUtil.getName(this, fallbackNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(sendIntent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			default: {
				handled = false;
			}
		}
		return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
	}

	@Override
	protected void onPause() {
		// Each time the screen leaves the foreground, the list position and playback state are
		// saved. retainedInstance is reset here and set again in
		// onRetainCustomNonConfigurationInstance.
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section (artist, album, year, shoutcast, description) has a
				// heading, a divider line and a text, all shown only when its field is non-empty
				// and GONE otherwise. The title always shows, falling back to track_has_no_title.
				// Example: after showTrackInfo, artist, album and year are "", so only title,
				// shoutcast and description can appear.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's views are
								// laid out, when the description has height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Chooses a fetcher by track kind. Live streams use StreamInfoTask unless the URL
				// equals lastBadHtml, in which case empty info shows at once. Assets use
				// AssetInfoTask on a file descriptor, and other tracks use ShoutcastInfoTask on
				// their URI. The running task is kept in activeTrackTask so it can be cancelled.
				final AudioItem someTrack = pendingTrack;
				if (someTrack != null) {
					if (someTrack.type.isLiveStream()) {
						if (isNewHtml(someTrack.uri)) {
							pendingTrack = someTrack;
							StreamInfoTask.ResultListener callback = new Radio250443StreamListener(this, someTrack);
							StreamInfoTask task = new StreamInfoTask(callback);
							activeTrackTask = task;
							task.execute(someTrack.uri);
						} else {
							showTrackInfo(someTrack, TrackInfo2.empty());
						}
					} else {
						pendingTrack = someTrack;
						TrackInfoCallback callback = new Radio250443TrackInfoCallback(this, someTrack);
						if (someTrack.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							activeTrackTask = assetTask;
							try {
								String url = someTrack.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if ((folder != null) && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								activeTrackTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Radio250443ResetRunnable(this, someTrack));
								}
							}
						} else {
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
							activeTrackTask = shoutcastTask;
							shoutcastTask.execute(someTrack.uri);
						}
					}
				} else {
					// Without a pending track, no fetch starts and Radio250443ToastRunnable is
					// posted instead.
					if (handler != null) {
						handler.post(new Radio250443ToastRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone types passed as codes by
		// requestStoragePermissionFor. A grant maps each one to its RingtoneManager type for
		// pendingItemIndex. The pending request is cleared whatever the outcome, so a denial ends
		// the flow.
		switch (requestCode) {
			case 1: // Ringtone
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onTrackClick(int i) {
		// Negative indexes are ignored; any other index plays and logs the analytics calls.
		if (i < 0) {
			return;
		}

		playTrackAt(i);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		// Each entry's id carries the track index and its group carries the action, as
		// onContextItemSelected expects. Only valid indexes get entries. The info entry also needs
		// a non-null item, and the ringtone entry also needs telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && isPhoneAvailable()) {
					contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio250443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists are refreshed on return. An EXPANDED status re-expands from
		// resources, and a SAVED status reloads the saved file if it is at most one day old.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Radio250443_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24L);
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
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is not written. The track info fields and flags are always written.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is pending. The intent goes to
		// bindService, not startService, and BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.fennenix.colinde.craciun.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// These are local broadcasts through LocalBroadcastManager, covering state, now-playing
		// text, position, track change and errors, with CATEGORY_DEFAULT added.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date when the service is already bound; on a first start,
		// onServiceConnected does this instead.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is managed and the manager is not already saving or
		// expanding, so a save or expand in progress is not overtaken.
		if (playlistExpandable && !Radio250443_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled; its loop checks isCancelled() for each track and
		// onPostExecute skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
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
		// Views cached here are dropped so the next start looks them up again, and any refresh
		// spinner is stopped.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int altColor) {
		// -1 means no swatch color, so the controls background keeps its color, but the alternate
		// color still retints the controls.
		if (color != -1) {
			swatchColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(altColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Builds "title (artist, album, year)" from the parts present, appends the URL when hasUrl(),
	 * and wraps the whole in listening_to. Example: title "Song", artist "A", year "1999", no
	 * album and no URL give "Song (A, 1999)". A track without a title falls back to its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean wantArtist = ((artist != null) && (artist.length() > 0));
				boolean wantAlbum = ((album != null) && (album.length() > 0));
				boolean wantYear = ((year != null) && (year.length() > 0));
				if (wantArtist || wantAlbum || wantYear) {
					result = title + " (";
					if (wantArtist) {
						result = result + artist;
						if (wantAlbum) {
							result = result + ", " + album;
						}
						if (wantYear) {
							result = result + ", " + year;
						}
					} else if (wantAlbum) {
						result = result + album;
						if (wantYear) {
							result = result + ", " + year;
						}
					} else if (wantYear) {
						result = result + year;
					}
					result = result + ")";
				} else {
					result = title;
				}
				if (item.hasUrl()) {
					if (result.length() > 0) {
						result = result + " ";
					}
					result = result + item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	private boolean canWriteSettings() {
		// Below API level M there is no separate write-settings grant to check, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestStoragePermissionFor(final int type, final int itemIndex) {
		// The type and index are stored before any dialog or request, because the answer arrives
		// later in a callback that reads them. Once storage is granted, the ringtone is set at
		// once and the pending state is cleared.
		pendingType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The remembered pendingType doubles as the request code, so
								// onRequestPermissionsResult recovers the ringtone type from it.
								ActivityCompat.requestPermissions(Radio250443.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingItemIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day.
		Intent loadIntent = new Intent("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.LOAD", null, this, Radio250443_PlaylistManager.class);
		loadIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250443_playlist.json");
		loadIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);
		permissionDialog = permissionDialog.setMessage(message);
		// One listener serves both buttons and tells them apart by its which argument.
		permissionDialog.setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelListener).create().show();
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the fetch state at once; building the texts and swapping dialog 3 for dialog 2 is
		// posted to the handler. Package visibility lets other classes of the package deliver
		// results here.
		activeTrackTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String titleText = null;
					String shoutcastText = null;
					// Info other than TrackInfo2.empty(), compared by reference, gives a title of
					// the track title, a blank line, then the song title when present. The
					// shoutcast text lists status, current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							titleText = item.title + nl + nl + info.getSongTitle();
						} else {
							titleText = item.title;
						}
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						titleText = item.title;
						shoutcastText = "";
					}
					trackInfoTitle = titleText;
					trackInfoShoutcast = shoutcastText;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to the activity's playlist and to the service's, which can be the same
		// object after a match. It then stores the name under PLAYLIST_MODE for getShuffleMode;
		// commit writes synchronously.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist player = null;
		if (audioService != null) {
			player = audioService.getPlaylist();
		}
		if (player != null) {
			player.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through setRepeatMode, while the local playlist field is set
		// directly. The name is stored under REPEAT_MODE, and a toast shows only when a message is
		// given.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored; the cached toast is created once with empty text,
		// then reused.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showWriteSettingsPermission(final int type, final int itemIndex) {
		// The positive button opens the system write-settings screen for this package with request
		// 50, and onActivityResult picks up from there. Any other choice, or cancelling, drops the
		// pending request.
		pendingType = type;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingType = -1;
						pendingItemIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void updateControlButtons(boolean showProgress) {
		// The play button shows and the pause button hides unless showProgress is set and the
		// service plays this playlist. The stop button is left as it is.
		boolean activeTrackSet = (showProgress && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!activeTrackSet) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!activeTrackSet) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	// Pass -1 to take the control color from the toolbar theme.
	private void applyToolbarColors(int textColorSecondary) {
		// The control color comes from the toolbar theme's text color when -1 is passed, else from
		// the given color. A theme resolving to 0 keeps the previous color. The secondary color is
		// derived from the same theme.
		if (textColorSecondary == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarThemeStyle = ThemeUtils.obtainTheme(this, toolbarTheme);
				controlColor = ThemeUtils.getTextColor(toolbarThemeStyle);
			}
		} else {
			controlColor = textColorSecondary;
		}

		controlColorAlt = controlColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarThemeStyle = ThemeUtils.obtainTheme(this, toolbarTheme);
			controlColorAlt = ThemeUtils.getSecondaryColor(toolbarThemeStyle, controlColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneFor(int trackIndex, int rtVal) {
		// Setting a sound needs mounted external storage, a valid index, and a track that is not a
		// live stream. Each failed check shows its own toast. When all pass, SetRingtoneService is
		// started with the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Ringtones need telephony; notification and alarm sounds do not.
						if (isPhoneAvailable() || (rtVal != RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_TYPE", rtVal);
							startService(setRingtone);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(rtVal)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(rtVal)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String curTimeStr) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(curTimeStr);
		}
	}

	private void playTrackAt(int i) {
		// The cursor moves even when no item or service is present. Playback starts only when the
		// adapter returns an item at i and the service is bound. recyclerView must already exist,
		// since its adapter is read.
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(i) : null);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", i);
			startService(intent);
			// Dropping titleView makes refreshPlaybackUi write the new now-playing text, because
			// it sets the title only when titleView is null.
			titleView = null;
			// Without a live binding, the same play intent is also used to bind, so the controls
			// update once onServiceConnected runs.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private static String buildEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Hands the manager a stub playlist holding only path, modes and owner, then sends the
		// four resource array ids to be expanded. It asks for a save afterwards and starts the
		// spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner.
		Intent expandIntent = new Intent("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250443_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio250443/radio_playlist_886536_340820_250443";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio250443_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250443_track_files);
		expandIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250443_track_titles);
		expandIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250443_track_descriptions);
		expandIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250443_track_types);
		expandIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250443_playlist.json");
		expandIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/*
	 * Hands the given playlist to the audio service, carrying over the current
	 * track position and playback state of the service's own playlist.
	 */
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlayerPlaylist = audioService.getPlaylist();
			if (currentPlayerPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this very instance, only the player state is
				// copied. A service playlist that does not match the new one keeps its own list
				// and receives nothing.
				if (!currentPlayerPlaylist.isIdentical(playlist)) {
					if (!currentPlayerPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's cursor is trusted only when it points at the item the service
					// reports as current. Otherwise that item is searched in the new list, first
					// by item and then by URI. Example: current item at index 4 in the old list
					// and at 6 in the new gives cursor 6.
					int currentIndex = currentPlayerPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(currentPlayerPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, the name is non-empty, and a file exists at
		// the cache path for that name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void stopTimeBlinking() {
		// Stopping also forces the time text visible, so it never stays hidden mid-blink; it needs
		// a cached timeView to act.
		if ((blinkTask != null) && (timeView != null)) {
			blinkTask.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void resetSeekBar() {
		// Puts the seek bar back to 0, looking it up if it is not cached, and shows "0:00".
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the activity's, with
	 * repeat OFF and the saved shuffle mode, and is synced to the service. A failed load triggers
	 * an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the previous playlist before it is replaced. A service without
				// a playlist counts as a match, and a missing service counts as none.
				boolean matches = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio250443_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);
					refreshPlaylistAdapter();

					// A freshly loaded playlist is saved again at once, through savePlaylist,
					// right after the list shows it.
					savePlaylist();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlinking();
						}
					}
				}
			} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matches = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio250443_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);
					refreshPlaylistAdapter();

					// A matching service is handed the new instance with player type 3; the
					// spinner stops whether or not a playlist arrived.
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus, since valueOf throws otherwise.
				// Only ERROR_EXPANDING changes anything, by stopping the spinner.
				String status = intent.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every playback broadcast is ignored unless the service plays this playlist, so another
	 * screen's playback never reaches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
				intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
				// unknown one. Preparing shows the new title and zero time, Stopped resets the
				// controls, Playing refreshes them, and Paused starts the blinking. The list then
				// redraws for any state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopTimeBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updateControlButtons(false);
						stopTimeBlinking();
						// On stop, a real title is blanked while the no_track placeholder stays.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updateControlButtons(true);
						stopTimeBlinking();
						break;
					case Paused:
						updateControlButtons(false);
						startTimeBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, new text is replaced
				// by "" if the title currently shows something other than that placeholder.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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

	private String typeLabel(int type) {
		// Maps a RingtoneManager type to its label; any other value throws
		// IllegalArgumentException. setRingtoneFor passes only the three types handled.
		int labelResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * Runs off the UI thread and reconciles the cache records of every playlist track with the
	 * files on disk and with the service's playback. It returns whether any record changed, so
	 * onPostExecute knows to redraw the list. The radio field must be set before execution.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio250443 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				// Files count as available only when isCacheAllowed is true, which in turn decides
				// whether the downloaded flags below are kept. isDownloadAllowed gates re-queuing.
				boolean networkConnected = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean matches = radio.playlist.matches(radio.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() takes the place
					// of the current item for the comparisons below.
					AudioItem audioItem = (matches ? radio.audioService.getCurrentItem() : AudioItem.empty());
					int n = radio.playlist.size();
					for (int j = 0; j < n; ++j) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(j);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(audioItem);
							boolean doRefresh = false;
							if (radio.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
								// A downloaded flag without an available file is cleared. A
								// DOWNLOADED state without the flag is set to downloaded when the
								// file is there, or reset to NONE when it is not.
								if (cacheItem.downloaded) {
									boolean sourceAvailable = (networkConnected && radio.isCachedFileAvailable(cacheItem.fileName));
									if (!sourceAvailable) {
										radio.audioCacheService.setDownloaded(fromUri, false);
										doRefresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean sourceAvailable = (networkConnected && radio.isCachedFileAvailable(cacheItem.fileName));
										if (sourceAvailable) {
											radio.audioCacheService.setDownloaded(fromUri, true);
										} else {
											radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										doRefresh = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks are enqueued again only when downloads are allowed
								// and the track is downloadable and not a live stream. A PLAYING
								// or STREAMING mark left on any track other than the current one
								// becomes STOPPED.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!matches || !isCurrentItem) {
										radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										doRefresh = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other service state
							// leaves it as it is.
							if (matches && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									CacheItem.CacheState newState = null;
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
										radio.audioCacheService.setStatus(fromUri, newState);
									} else {
										newState = CacheItem.CacheState.PLAYING;
										radio.audioCacheService.setStatus(fromUri, newState);
									}
									doRefresh = true;
								} else if (radio.audioService.isPaused()) {
									CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
									radio.audioCacheService.setStatus(fromUri, newState);
									doRefresh = true;
								}
							}
							itemsChanged |= doRefresh;
						}
					}
				} else {
					// Without a service, only the file checks run; no playback states change.
					int n = radio.playlist.size();
					for (int j = 0; j < n; ++j) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(j);
						if (item != null) {
							String fromUri = item.uri;
							boolean doRefresh = false;
							if (radio.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean sourceAvailable = (networkConnected && radio.isCachedFileAvailable(cacheItem.fileName));
									if (!sourceAvailable) {
										radio.audioCacheService.setDownloaded(fromUri, false);
										doRefresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean sourceAvailable = (networkConnected && radio.isCachedFileAvailable(cacheItem.fileName));
										if (sourceAvailable) {
											radio.audioCacheService.setDownloaded(fromUri, true);
										} else {
											radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										doRefresh = true;
									}
								}
							}
							itemsChanged |= doRefresh;
						}
					}
				}
			}
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list redraws only when the task was not cancelled and some record changed.
			Boolean refresh = (Boolean)result;
			if (!isCancelled()) {
				if (refresh && (radio.recyclerView != null)) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void refreshPlaylistAdapter() {
		// Creates the adapter on first use, or swaps the playlist into the existing one. It then
		// scrolls to the row saved by savePlaybackState. Last comes the same one-shot auto-play
		// logic as onServiceConnected, which leaves the flags alone when no request is pending.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250443));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The listIndex key shares the activity's own preferences with savePlaybackState,
			// defaulting to the top row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// Example: AutoPlayTrack 3 with a stopped service plays track 3. With a service paused
			// on this playlist, nothing plays, but the request is still consumed.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored PLAYLIST_MODE wins and must name a ShuffleMode, since valueOf throws
		// otherwise. Without it, the playlist's mode is used, then the service's, and SEQUENTIAL
		// last.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
			}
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

	private void savePlaybackState() {
		// Stores the first completely visible row, with -1 (no such row) saved as 0. When a
		// playlist exists, the player state name and the current index are stored too.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", index);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// The text is stored in statusText even when no title view exists, so it is saved and used
		// later.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing; otherwise it compares the two
		// playlists with matches().
		boolean matches = (audioService != null ? (playlist != null ? playlist.matches(audioService.getPlaylist()) : false) : false);
		return matches;
	}

	private boolean isNewHtml(String url) {
		// Null URLs are never new; any other URL is new unless it equals lastBadHtml.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE
		// counts as none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startRefreshAnimation() {
		// With the menu item present, the action view expands now. Otherwise refreshSpinning
		// remembers the request for onCreateOptionsMenu. Stopping always clears the request.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void refreshPlaybackUi() {
		// Acts only when the service plays this playlist. The title is written only when titleView
		// is not yet cached, and the time shows the position or "0:00". While playing,
		// progressUpdater is scheduled after one second, and the buttons follow isPlaying().
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static slot, so the slot is set before the SAVE
		// request starts.
		Intent saveIntent = new Intent("com.fennenix.colinde.craciun.Radio250443.PlaylistManager.action.SAVE", null, this, Radio250443_PlaylistManager.class);
		saveIntent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio250443_playlist.json");
		Radio250443_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
}
