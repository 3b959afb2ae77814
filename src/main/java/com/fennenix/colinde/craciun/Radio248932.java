/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService by sending it play, pause, stop, previous and next intents. onStart binds
 * that service and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them, so the binding and the receivers live only between those two calls. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded or expanded by
 * Radio248932_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Context menu items set sounds after permission checks, share tracks, manage cached
 * downloads or open a track info dialog filled by background tasks.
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
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context menu callback; refreshList passes this activity to the PlaylistAdapter constructor for
 * its listener arguments.
 */
public class Radio248932
		extends AndromoActivity
		implements
				View.OnClickListener,
				PlaylistAdapter.TrackClickListener,
				PlaylistAdapter.ContextMenuCallback {

	private static boolean enabled = true;
	/**
	 * Static helper shared by every instance; only isParentReachable uses it here.
	 */
	private static AndromoActivity.ActivityHelper libraryHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder's service reference and cleared in onDestroy. The
	 * bind completes asynchronously after onStart, so most callers null-check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service and its flag, set by cacheConnection. While the service is null, the
	 * cache actions in onContextItemSelected fall back to starting AudioCacheService with an
	 * intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation; onStop cancels it, and its loop checks for cancellation
	 * before each item.
	 */
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
	 * reapplies it once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of track info dialog 2. fillTrackInfo or the tag callback in onPrepareDialog
	 * sets them before showDialog(2), and they pass through the saved state so a recreated
	 * activity can fill the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. Saved as GettingTrackInfo,
	 * so after recreation a non-null value tells onCreate that a fetch was cut off.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose status page fetch failed with error -1 or -3. isNewHtml rejects it, so asking
	 * again for the same stream shows empty info at once instead of refetching; it is kept across
	 * recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded. The list then
	 * arrives through Radio248932_PlaylistManager, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. Whichever of refreshList or
	 * onServiceConnected first sees both a playlist and the service may start track 0 and clears
	 * the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is open. Its OK button and cancel clear it, and it is saved so
	 * onPrepareDialog fills the dialog again after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheListener cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves the theme accent color. The share fallback text names this color
	 * through ColorUtil.getName.
	 */
	int accentColor = -1;
	/**
	 * Pending sound request between a permission prompt and its answer: the code is 1, 2 or 3 for
	 * ringtone, notification or alarm, and the type is the playlist index of the chosen row. Both
	 * return to -1 once the request finishes, is declined or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;
	/**
	 * serviceBinding is raised before bindService so onStart does not bind a second time while a
	 * bind is in flight; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flips on every blinkAnimator tick so the time label alternates between visible and
	 * invisible.
	 */
	private boolean labelBlink = false;
	/**
	 * Posts dialog changes from task callbacks back onto the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. onCreate reads it only when there
	 * is no saved state, so a recreated screen does not replay it; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Adopts the bound service, reconciles playlists with it and performs any launch auto-play. It
	 * runs after every bind, so once per onStart that had to bind.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder){
			// The binder is expected to be a ServiceBinder; the service is reached through its
			// serviceReference rather than through the binder itself.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A session already paused on this playlist restarts the blinking time label that
			// marks the paused state.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused){
				if (blinkAnimator != null){
					blinkAnimator.start();
				}
			}
			if (playlist != null && audioService != null){
				// A non-empty service playlist equal to ours replaces ours, so the service's
				// current index and state are shown in the list. A non-empty but different service
				// playlist is left untouched; a missing or empty one receives ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0){
					if (playlist.matches(servicePlaylist)){
						playlist = servicePlaylist;
						// The same three steps, the playlist, playerType 3 and setAutoPlay(false),
						// recur wherever this screen hands the service a playlist.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null){
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over the generic auto-play of
				// track 0. Both flags are cleared so the same launch never starts playback twice.
				// Either plays only when it would not cut into other audio, as in refreshList.
				boolean canStart = audioService.isStopped()
						|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0){
					if (canStart){
						playTrack(autoPlayTrack);
					}
					// autoPlayPending is cleared as well, so track 0 does not start later from
					// refreshList on top of the requested track.
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending){
					if (canStart){
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name){
			serviceBound = false;
		}
	};

	/**
	 * On bind, points the cache service at audio_cache.dat and merges this screen's
	 * Radio248932_cache.dat into it, deleting the old file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder){
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio248932_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name){
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Runs while playback is paused. The state handlers stop it and force the label visible on
	 * Preparing, Playing and Stopped so the label never stays hidden.
	 */
	private Blinker blinkAnimator = new Blinker(new Runnable(){
		@Override
		public final void run(){
			if (currentTimeView != null){
				currentTimeView.setVisibility(labelBlink ? View.VISIBLE : View.INVISIBLE);
				labelBlink = !labelBlink;
			}
		}
	});

	/**
	 * Refreshes the position readout once per second. It reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop after one more run; a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run(){
			if (audioService != null){
				if (seekBar != null){
					int position = audioService.getPosition();
					if (position != -1){
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()){
						seekBar.postDelayed(Radio248932.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1){
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()){
					currentTimeView.postDelayed(Radio248932.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Worked example: title Song, artist A, no album, year 1999
	 * gives Song (A, 1999); only album B gives Song (B); a URL item then appends a space and its
	 * uri. With no title the uri alone is used, and the result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(final AudioItem item){
		String description = "";
		if (item != null){
			String title = item.title;
			if (title != null && title.length() > 0){
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear){
					String text = title + " (";
					if (hasArtist){
						text = text + artist;
						if (hasAlbum){
							text = text + ", " + album;
						}
						if (hasYear){
							text = text + ", " + year;
						}
					} else if (!hasAlbum){
						if (hasYear){
							text = text + year;
						}
					} else {
						text = text + album;
						if (hasYear){
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				description = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0){
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the pending request, then needs WRITE_EXTERNAL_STORAGE. With it granted, request
	 * codes 1, 2 and 3 become ringtone types 1, 2 and 4 and the pending pair is cleared. Otherwise
	 * a rationale dialog or a direct permission request follows, and onRequestPermissionsResult
	 * finishes with the same code.
	 */
	private void setAudioWithPermission(final int requestCode, final int requestType){
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
				// OK asks for the permission with the stored code; the negative button or cancel
				// drops the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which){
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio248932.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										return;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener(){
							@Override
							public final void onCancel(final DialogInterface dialogInterface){
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		switch (requestCode){
			case 1:
				setAsRingtone(requestType, 1);
				break;
			case 2:
				setAsRingtone(requestType, 2);
				break;
			case 3:
				setAsRingtone(requestType, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Asks the manager service to read Radio248932_playlist.json if it is no older than maxAge
	 * milliseconds; the answer reaches playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 * Callers pass 86400000, that is 24 x 60 x 60 x 1000 or one day, or 0.
	 */
	private void loadPlaylist(final long maxAge){
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.LOAD", null, this,
				Radio248932_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio248932_playlist.json");
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Used for stream results and for URLs that failed before. Clearing the task fields marks the
	 * fetch as done, and the dialog swap is posted to handler so removeDialog and showDialog run
	 * on the main thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info){
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null){
			handler.post(new Runnable(){
				@Override
				public final void run(){
					// Progress dialog 3 is removed rather than dismissed, so the next
					// showDialog(3) creates a fresh one.
					removeDialog(3);
					fillTrackInfo(audioItem, info);
					// Resets the scroll so the new dialog opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shuffle mode lives in three places: this screen's playlist, the service's playlist and the
	 * PLAYLIST_MODE preference, which getPlaylistMode reads first. All present ones are updated; a
	 * toast shows only for a non-empty message, and the options menu passes null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message){
		if (playlist != null){
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null){
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null){
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Counterpart of setShuffleMode for repeat: the service goes through setRepeatMode, the local
	 * playlist field is set and REPEAT_MODE is stored.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message){
		if (audioService != null){
			audioService.setRepeatMode(mode);
		}
		if (playlist != null){
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With status info the title gets the song after a
	 * blank line, for example Radio X, blank line, Song Y, and the stream section lists online or
	 * offline, current and unique listeners, peak, max and bitrate, one per line. Artist, album
	 * and year are blanked.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 info){
		String shoutcast;
		// The empty marker is compared by reference, so only that exact instance counts as no
		// info.
		if (info != null && info != TrackInfo2.empty()){
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * A single listener serves both buttons; it tells them apart by its which argument,
	 * BUTTON_POSITIVE or any other value.
	 */
	private void showPermissionDialog(
			final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener){
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist, and play shows
	 * in every other case, so once both buttons are found exactly one of them is visible.
	 */
	private void updateControls(final boolean playing){
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null){
			if (showPause){
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			if (showPause){
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Whether the cached file for the given name is present on disk.
	private boolean isCachedFileExisting(final String fileName){
		// Without a bound cache service there is no path to check, so every file counts as
		// missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri except the last one whose status page failed; a null uri gives
	 * false.
	 */
	private boolean isNewHtml(final String uri){
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Shows a rationale and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult then continues into setAudioWithPermission. Decline or
	 * cancel clears the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int requestType){
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which){
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.fennenix.colinde.craciun"));
								startActivityForResult(intent, 50);
								return;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(final DialogInterface dialogInterface){
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * Hands a new playlist to the service while keeping what it plays. If the service's playlist
	 * is another object matching newPlaylist, its current index carries over when the item there
	 * is still current; otherwise the current item is looked up in newPlaylist by item, then by
	 * uri. Example: service index -1, current uri at position 5 gives 5. The player state is
	 * copied too.
	 */
	private void privateSyncPlaylist(final Playlist newPlaylist){
		if (audioService != null && newPlaylist != null){
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null){
				Playlist.ensureInitialized();
				if (!servicePlaylist.isIdentical(playlist)){
					// A service playlist that does not match the new one is left in the service,
					// and the new playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist)){
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())){
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null){
							index = newPlaylist.indexOf(currentItem);
							if (index == -1){
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index in
					// place.
					if (newPlaylist.isValidIndex(index)){
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast instance and swaps its text, so a new message takes over the one already
	 * shown.
	 */
	private void showToast(final String message){
		if (message != null && message.length() > 0){
			if (toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the text color from the toolbar theme; any other value is used as given. The
	 * tint color comes from the theme's secondary color, and the play, pause and stop icons get an
	 * SRC_IN filter in the text color while the title and time labels get it as text color.
	 */
	private void applyColorTheme(int color){
		if (color == -1){
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0){
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		toolbarTintColor = textColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0){
			toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null){
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null){
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null){
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null){
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null){
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at index, not a live stream,
	 * and telephony when the type is 1. The first failing check shows a long toast; if all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int index, final int ringtoneType){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if (playlist != null){
				AudioItem audioItem;
				if (playlist.isValidIndex(index)){
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null){
					if (audioItem.type.isLiveStream()){
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.colinde.craciun.SetRingtoneService.AUDIO_ITEM", audioItem);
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
	 * Looks the time label up lazily; onStop leaves it cached, unlike the title view and seek bar.
	 */
	private void setCurrentTime(final String text){
		if (currentTimeView == null){
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null){
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes index current, then, if the adapter has a row there and the service exists, hands the
	 * playlist to the service and starts its play action for that index. Without a service no
	 * intent is sent.
	 */
	private void playTrack(final int index){
		if (playlist != null){
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi set the title from
			// the service, since it does so only while the view is null.
			trackTitleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected refresh the
			// UI instead.
			if (!serviceBound){
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText keeps the title so it survives recreation as StatusText and the stop handling can
	 * compare it with no_track.
	 */
	private void setTrackTitle(final String title){
		statusText = title;
		if (trackTitleView == null){
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names; any other value, such as 3, throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType){
		int nameId;
		if (ringtoneType != 4){
			switch (ringtoneType){
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Always returns radio_event.
	 */
	private static String buildEventName(){
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from resource arrays in the manager service. The template with path,
	 * AUTOMATIC expansion, the stored shuffle mode and repeat OFF is handed over through the
	 * static setCurrentPlaylist before the intent starts, and the intent names the resource
	 * arrays. SAVE_AFTER_EXPANDING writes the JSON file; the progress indicator runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio248932_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio248932/radio_playlist_886536_340820_248932";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio248932_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio248932_track_files);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio248932_track_titles);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio248932_track_descriptions);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio248932_track_types);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio248932_playlist.json");
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows the playlist, restores the row saved by savePosition and runs launch auto-play once
	 * the service is known. Auto-play starts only when the service is stopped or paused on a
	 * different playlist; paused on this one, it stays paused. An explicit autoPlayTrack is used
	 * instead of track 0, and both flags are then cleared.
	 */
	private void refreshList(){
		if (recyclerView == null){
			return;
		}
		if (recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio248932));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null){
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null){
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null){
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null){
			if (autoPlayTrack >= 0){
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist){
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No explicit track and no pending auto-play leaves nothing more to do.
				if (!autoPlayPending){
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist){
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file holding shuffle and repeat modes, separate from getPreferences, which
	 * holds this screen's list position.
	 */
	private SharedPreferences getAudioPreferences(){
		return getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order: the stored PLAYLIST_MODE, then the playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored name that is no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode(){
		SharedPreferences preferences = getAudioPreferences();
		String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null){
			if (playlist != null){
				return playlist.shuffleMode;
			}
			if (audioService != null){
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
	 * current index, in this activity's private preferences; refreshList scrolls back to
	 * listIndex.
	 */
	private void savePosition(){
		if (layoutManager != null){
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1){
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null){
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null){
					editor.putInt("listIndex", position);
					if (playlist != null){
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The guard for every service-driven UI change: the service must hold a playlist that matches
	 * this screen's.
	 */
	private boolean isPlayingThisPlaylist(){
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings(){
		if (Build.VERSION.SDK_INT >= 23){
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as a progress indicator when the menu exists;
	 * otherwise sets startProgressWhenReady so onCreateOptionsMenu expands it later.
	 */
	private void startRefreshProgress(){
		boolean pending;
		if (refreshMenuItem != null){
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress(){
		if (refreshMenuItem != null){
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs title, time and buttons with the service, only when it holds this playlist. The title
	 * is set only while the title view is uncached, and progressUpdater starts when playing.
	 * Called after binding, in onStart, after track starts and after playlist loads.
	 */
	private void updatePlaybackUi(){
		if (audioService != null && isPlayingThisPlaylist()){
			if (audioService.hasCurrentTrack()){
				if (trackTitleView == null){
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null){
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Passes the playlist to the manager through its static field before starting SAVE; completion
	 * arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist(){
		Intent intent = new Intent("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.SAVE", null, this,
				Radio248932_PlaylistManager.class);
		intent.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio248932_playlist.json");
		Radio248932_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(final int position){
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0){
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. The group id selects the action, 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, and the item id carries the row position, which
	 * onContextItemSelected reads back as the playlist index. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position){
		if (playlist != null && playlist.isValidIndex(position)){
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null){
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()){
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled){
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled){
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled){
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Radio248932_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Radio";
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	protected boolean isParentReachable(){
		return libraryHelper.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If writing is now allowed and a request is
	 * pending, it resumes with the storage step; if writing is still denied the pending pair is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data){
		if (requestCode == 50){
			if (canWriteSettings()){
				if (pendingRequestCode != -1 && pendingRequestType != -1){
					setAudioWithPermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Previous and next go to the service only when it holds this
	 * playlist; otherwise they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(final View view){
		if (view != null){
			int id = view.getId();
			if (id == R.id.play){
				if (audioService != null){
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause){
				if (audioService != null){
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop){
				if (audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev){
					if (isPlayingThisPlaylist()){
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
						return;
					}
					if (playlist != null){
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next){
					if (isPlayingThisPlaylist()){
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null){
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle){
					// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode
					// from getPlaylistMode.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL){
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat){
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist counts
					// as OFF.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode){
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

	/**
	 * Dispatches on group id, using the item id as the playlist index. Groups 1 to 3 run the
	 * permission chain for ringtone, notification and alarm, 4 shares, 6 opens the info progress
	 * dialog, and 11 to 19 act on one row's download or playback. break groups leaves the outer
	 * switch and returns true; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item){
		int itemId = item.getItemId();
		if (itemId != -1){
			int groupId = item.getGroupId();
			if (groupId != 6){
				Intent shareIntent = null;
				boolean changed = false;
				groups:
				switch (groupId){
					case 1:
						if (ringtoneEnabled){
							// Writing system settings is needed before the storage step; without
							// it requestWriteSettings asks first.
							if (canWriteSettings()){
								setAudioWithPermission(1, itemId);
								return true;
							}
							requestWriteSettings(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationSoundEnabled){
							if (canWriteSettings()){
								setAudioWithPermission(2, itemId);
								return true;
							}
							requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmSoundEnabled){
							if (canWriteSettings()){
								setAudioWithPermission(3, itemId);
								return true;
							}
							requestWriteSettings(3, itemId);
							return true;
						}
						break;
					case 4:
						if (shareTrackEnabled){
							if (playlist != null){
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null){
									// An empty description falls back to listening_to with the
									// accent color's name.
									String description = describeTrack(audioItem);
									String shareText = description.length() == 0
											? getString(R.string.listening_to,
											ColorUtil.getName(this, accentColor)) : description;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null){
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch (groupId){
							case 11:
								if (playlist != null){
									AudioItem audioItem = playlist.getItem(itemId);
									// Only downloadable items that are not live streams are
									// downloaded here.
									if (audioItem != null && audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()){
										// Each PendingIntent gets its own request code from
										// IdGenerator.next(). PendingIntents with the same
										// component and request code would otherwise be merged.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = audioItem.title;
										// The play intent is wrapped in a PendingIntent and handed
										// over with the download; it carries the index, player
										// type 3, playlist id, the manager's action prefix, any
										// title and a PendingIntent that reloads the saved
										// playlist.
										Intent playIntent = new Intent("com.fennenix.colinde.craciun.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.fennenix.colinde.craciun.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null){
											playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}
										playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_MANAGER_PREFIX",
												Radio248932_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()){
											playIntent.putExtra("com.fennenix.colinde.craciun.extra.TITLE", title);
										}
										Intent loadIntent = Radio248932_PlaylistManager.createLoadIntent(this,
												"Radio248932_playlist.json");
										playIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null){
											// A bound cache service gets the call directly;
											// otherwise AudioCacheService is started with a
											// DOWNLOAD intent carrying the same PendingIntent and
											// AUTOPLAY true.
											if (audioCacheService != null){
												audioCacheService.download(audioItem.uri, false, true, service);
												break;
											}
											Intent downloadIntent = new Intent(
													"com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI",
													audioItem.uri);
											downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY_INTENT",
													service);
											startService(downloadIntent);
											break;
										}
										// Reached only when PendingIntent.getService returns null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case 12:
								// Queues a download without auto-play, either directly or through
								// a DOWNLOAD intent with AUTOPLAY false.
								if (playlist != null){
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null && audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()){
										if (audioCacheService != null){
											audioCacheService.enqueueDownload(audioItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent(
												"com.fennenix.colinde.craciun.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.fennenix.colinde.craciun.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								// Cancelling needs the bound cache service; there is no intent
								// fallback.
								if (playlist != null && audioCacheService != null){
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null){
										audioCacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								// Groups 14 and 15 both play the row.
								playTrack(itemId);
								break;
							case 16:
								// Pause and stop act only when the row is the current track of the
								// playlist the service holds.
								if (audioService != null && playlist != null
										&& playlist.matches(audioService.getPlaylist())
										&& playlist.isCurrentIndex(itemId)){
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this,
											audioService.getClass()));
									return true;
								}
								break groups;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.matches(audioService.getPlaylist())
										&& playlist.isCurrentIndex(itemId)){
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this,
											audioService.getClass()));
									return true;
								}
								break groups;
							case 18:
								// If the row is current here, playback stops and its stored
								// progress resets to 0; for any other row only the progress
								// resets, which needs the cache service. The list redraws when
								// anything changed.
								if (audioService != null && playlist != null){
									if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										audioService.stopPlayback();
										if (audioCacheService != null){
											audioCacheService.setProgress(playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null){
										audioCacheService.setProgress(playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed){
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null){
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								// Deletes the row's cached file, directly or through a DELETE
								// intent.
								if (playlist != null){
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null){
										if (audioCacheService != null){
											audioCacheService.deleteCachedFile(audioItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent(
												"com.fennenix.colinde.craciun.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.fennenix.colinde.craciun.extra.FROM_URI", audioItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						// Reached by groups 11, 14 and 15 after their action.
						buildEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (playlist != null){
				// Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts
				// the fetch.
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null){
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up controls and list, restores saved state and reads launch extras, then obtains the
	 * playlist: it waits on a busy manager, asks the manager to load an expandable playlist, or
	 * builds a fixed one from resources at once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio248932_activity_title);
		// The controls layout is inflated into the music_controls stub; with NO_ID as inflated id
		// the inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null){
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null){
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null){
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null){
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1){
			accentColor = ColorUtil.getAccentColor(this);
		}
		boolean customAutoPlay = false;
		boolean gettingTrackInfo = false;
		// A saved pending item means a fetch was cut off, so gettingTrackInfo is raised and
		// affects the load age chosen below.
		if (savedInstanceState != null){
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null){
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
			if (statusText != null){
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent finalIntent = getIntent();
		if (finalIntent != null){
			autoPlayTrack = savedInstanceState == null ? finalIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Launches from a notification skip the generic auto-play.
			customAutoPlay = finalIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !customAutoPlay;
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the playlist. Only a fresh instance recomputes the flags, because saved state
		// already holds them.
		if (Radio248932_PlaylistManager.isLoadingOrExpanding(this)){
			if (savedInstanceState == null){
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio248932_track_types, R.array.Radio248932_track_files);
			}
			if (Radio248932_PlaylistManager.isExpanding(this)){
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248932_track_types,
					R.array.Radio248932_track_files);
			if (playlistExpandable){
				needRefreshAction = true;
				// The age limit is 86400000 ms, one day, normally and 0 while a track info dialog
				// is shown or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed playlist is built from the resource arrays on the spot and shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio248932/radio_playlist_886536_340820_248932";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio248932_track_files,
						R.array.Radio248932_track_titles,
						R.array.Radio248932_track_descriptions,
						R.array.Radio248932_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null){
			rotation = display.getRotation();
		}
		// -1 picks the toolbar theme's text color until onToolbarSwatchReady supplies one.
		applyColorTheme(-1);
	}

	/**
	 * Dialog 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog, and OK
	 * or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId){
		switch (dialogId){
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(
							final DialogInterface dialogInterface, final int id){
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(
							final DialogInterface dialogInterface){
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(
								new DialogInterface.OnCancelListener(){
									@Override
									public final void onCancel(
											final DialogInterface dialogInterface){
										// removeDialog makes the next showDialog(3) build a new
										// dialog and start a new fetch.
										if (trackInfoTask != null){
											trackInfoTask
													.cancel(true);
											trackInfoTask = null;
											pendingTrackItem = null;
											removeDialog(3);
										}
									}
								}
						);
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Share is forced onto the toolbar with its icon, or removed when hidden. Refresh stays only
	 * when needRefreshAction, and a progress request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible){
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null){
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null){
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady){
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy(){
		if (trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position, then expands the playlist again. Share prefers the
	 * service's now-playing text plus the current item's URL, then a description of the playlist's
	 * current item, and last the accent color's name. Repeat items need a playlist to count as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		final int id = item.getItemId();
		boolean handled = false;
		switch (id){
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareTitle = "";
				String shareText;
				if (audioService != null && audioService.hasCurrentTrack()){
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))){
						shareTitle = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()){
						if (shareTitle.length() > 0){
							shareTitle += " ";
						}
						shareTitle += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					shareTitle = describeTrack(playlist.getCurrentItem());
				}
				shareText = shareTitle.length() == 0
						? getString(R.string.listening_to, ColorUtil.getName(this, accentColor)) : shareTitle;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null){
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled){
			return true;
		}
		if (super.onOptionsItemSelected(item)){
			return true;
		}
		return false;
	}

	/**
	 * Saves the list position whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each section, artist, album, year, stream and description, shows with its
	 * heading and divider only when its text is non-empty. For dialog 3, it starts the fetch for
	 * pendingTrackItem, or removes the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog){
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2){
			if (showingTrackInfo && trackInfoView != null){
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null){
					// An empty title shows track_has_no_title instead.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0){
					if (artistHeading != null){
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null){
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null){
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null){
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null){
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null){
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if (albumHeading != null){
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null){
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null){
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null){
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null){
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null){
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0){
					if (yearHeading != null){
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null){
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null){
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null){
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null){
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null){
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if (shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null){
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null){
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null){
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null){
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0){
					if (descriptionHeading != null){
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null){
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null){
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null){
							// The scroll is posted so it runs after the description text is laid
							// out.
							scrollView.post(new Runnable(){
								@Override
								public final void run(){
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null){
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null){
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null){
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3){
			final AudioItem pendingItem = pendingTrackItem;
			if (pendingItem != null){
				// Live streams use StreamInfoTask unless their URL failed before, in which case
				// empty info shows at once.
				if (pendingItem.type.isLiveStream()){
					if (isNewHtml(pendingItem.uri)){
						pendingTrackItem = pendingItem;
						StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener(){
							@Override
							public final void onResult(final TrackInfo2 info){
								showTrackInfo(pendingItem, info);
							}

							@Override
							public final void onError(final String url, final int errorCode){
								// A page that is no status page (-1), or none at all (-3), is not
								// asked for again.
								if (errorCode == -1 || errorCode == -3){
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pendingItem.uri});
						return;
					}
					showTrackInfo(pendingItem, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = pendingItem;
				TrackInfoCallback listener = new TrackInfoCallback(){
					@Override
					public final void onTrackInfo(final TrackInfo info){
						// Delivered on the main thread: the tags fill the sections a live
						// stream's status leaves empty.
						removeDialog(3);
						trackInfoTask = null;
						pendingTrackItem = null;
						trackInfoTitle = pendingItem.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = pendingItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Assets are opened under the playlist folder; for example folder music and uri
				// a.mp3 give music/a.mp3, while a null or empty folder uses the uri alone. A
				// failed open clears the fetch and removes the dialog.
				if (pendingItem.isAsset()){
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String assetPath = pendingItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						String path = folderName != null && !"".equals(folderName)
								? folderName + "/" + assetPath : assetPath;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e){
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null){
							handler.post(new Runnable(){
								@Override
								public final void run(){
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// Any other item is read with ShoutcastInfoTask on its uri.
				ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
				trackInfoTask = shoutcastInfoTask;
				shoutcastInfoTask.execute(new String[]{pendingItem.uri});
				return;
			}
			// With no pending item, the dialog is removed on a later main-thread turn, after this
			// prepare call returns.
			if (handler != null){
				handler.post(new Runnable(){
					@Override
					public final void run(){
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes match setAudioWithPermission: 1 and 2 keep their ringtone type, 3 becomes type 4. The
	 * pending pair is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults){
		switch (requestCode){
			case 0x01:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsRingtone(pendingRequestType, 0x01);
				}
				break;
			case 0x02:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsRingtone(pendingRequestType, 0x02);
				}
				break;
			case 0x03:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsRingtone(pendingRequestType, 0x04);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * For expandable playlists the manager's last status decides: EXPANDED reruns the expansion,
	 * SAVED reloads with the one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		if (playlistExpandable){
			AdLoader.refresh();
			PlaylistStatus status;
			status = Radio248932_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Marks a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate, including LastBad7Html. The scroll offset is taken
	 * from the live dialog only while it shows.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState){
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null){
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null){
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Binds the service with a START intent unless bound or binding, and registers the audio,
	 * ringtone and playlist receivers, each only if not yet registered. Ends with updatePlaybackUi
	 * for an already bound service.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding){
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.fennenix.colinde.craciun.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE",3);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
					"com.fennenix.colinde.craciun.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fennenix.colinde.craciun.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null){
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
					"com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fennenix.colinde.craciun.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null){
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
					"com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null){
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * cache work, unbinds, unregisters the receivers and drops cached views, so onStart rebuilds
	 * all of them.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		if (playlistExpandable && !Radio248932_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}
		if (cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound){
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null){
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null){
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these makes the next updatePlaybackUi look the title view up again and reset
		// the title.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh indicator and clears any deferred progress request.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int rgb, final int themeColor){
		// -1 means no swatch color: the controls keep their background, but the theme color is
		// still applied below.
		if (rgb != -1){
			toolbarColor = rgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null){
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint(){
	}

	@Override
	protected void setContentView(){
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();
			if (!"com.fennenix.colinde.craciun.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.fennenix.colinde.craciun.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED take the manager's current playlist, reset
	 * repeat to OFF, apply the stored shuffle mode, sync it into the service and redraw.
	 * NOT_LOADED falls back to expansion; ERROR stops the progress indicator only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(
				final Context context, final Intent intent){
			final String action = intent.getAction();
			boolean restart = false;
			if ("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// restart is decided against the old playlist before the field is replaced: true
				// when the service had no playlist or held one matching the old one.
				if (audioService == null){
					restart = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					restart = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist localPlaylist = Radio248932_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null){
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					privateSyncPlaylist(playlist);
					refreshList();
					// A loaded playlist is written back; the expanded branch skips this, as
					// expansion asked for SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (restart){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Resumes the blinking label when the loaded playlist is the paused one.
					if (audioService != null && isPlayingThisPlaylist() && audioService
							.getState() == AudioService.PlaybackState.Paused){
						if (blinkAnimator != null){
							blinkAnimator.start();
						}
					}
				}
			} else if ("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)){
				expandPlaylist();
			} else if ("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)){
				if (audioService == null){
					restart = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					restart = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist localPlaylist = Radio248932_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null){
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					privateSyncPlaylist(playlist);
					refreshList();
					if (restart){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)){
				// Nothing to do once the playlist is saved.
			} else if ("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.ERROR".equals(action)){
				final String message = intent
						.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS");
				if (message != null){
					// valueOf throws for a STATUS value that is no PlaylistStatus name.
					final PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status){
						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent){
		}
	}

	/**
	 * Applies service broadcasts to the controls, ignoring all of them unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent){
			final String action;
			action = intent.getAction();
			if (!isPlayingThisPlaylist()){
				return;
			}
			if ("com.fennenix.colinde.craciun.broadcast.STATE_CHANGED".equals(action)){
				final String state = intent.getStringExtra("com.fennenix.colinde.craciun.extra.STATE");
				intent.getIntExtra("com.fennenix.colinde.craciun.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState;
				// A null or unknown STATE extra makes valueOf throw.
				playbackState = AudioService.PlaybackState.valueOf(state);
				// Preparing shows the new title and the pause button and zeroes the time; Stopped
				// zeroes time and seek bar, shows play and blanks the title unless it reads
				// no_track; Playing refreshes through updatePlaybackUi; Paused shows play and
				// starts blinking. Every state change then redraws the list.
				switch (playbackState){
					case Preparing:
						if (audioService != null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkAnimator != null && currentTimeView != null){
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null){
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControls(false);
						if (blinkAnimator != null && currentTimeView != null){
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))){
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if (blinkAnimator != null && currentTimeView != null){
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControls(false);
						if (blinkAnimator != null){
							blinkAnimator.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fennenix.colinde.craciun.broadcast.POSITION_CHANGED".equals(action)){
				// The seek position defaults to 0 and is shown as formatted time, and also on the
				// seek bar when one is cached.
				final int position;
				if (seekBar != null){
					position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.fennenix.colinde.craciun.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.fennenix.colinde.craciun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String title = intent.getStringExtra("com.fennenix.colinde.craciun.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text while stopped is blanked unless
				// the status already reads no_track.
				if (title != null && title.length() != 0){
					if (audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped && statusText != null && !statusText
							.equals(getString(R.string.no_track))){
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.fennenix.colinde.craciun.broadcast.TRACK_CHANGED".equals(action)){
			} else if ("com.fennenix.colinde.craciun.broadcast.ERROR".equals(action)){
				// An error message, when present, replaces the title.
				final String extra = intent.getStringExtra("com.fennenix.colinde.craciun.extra.ERROR_MESSAGE");
				if (extra != null){
					setTrackTitle(extra);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the player state off the main thread,
	 * reaching the playlist and services through the activity field. It returns whether any record
	 * changed, and onPostExecute redraws the list only then.
	 */
	final class CacheRefreshTask
			extends AsyncTask{

		Radio248932 activity;

		@Override
		protected final Object doInBackground(final Object[] params){
			Boolean refreshList = false;
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null && activity.audioCacheService != null){
				// caching decides whether downloaded files count as present; enqueueing decides
				// whether QUEUED downloads are restarted.
				boolean caching = NetworkState.isCacheAllowed();
				boolean enqueueing = NetworkState.isDownloadAllowed();
				boolean equalPlaylists = false;
				AudioItem item;
				boolean equalItems = false;
				int count;
				if (activity.audioService != null){
					equalPlaylists = localPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (equalPlaylists){
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					count = localPlaylist.size();
					for (int i = 0; i < count; ++i){
						// Checked per item, so a cancel from onStop ends the loop early.
						if (isCancelled()){
							break;
						}
						item = localPlaylist.getItem(i);
						if (item != null){
							String uri = item.uri;
							equalItems = item.isSameAs(currentTrack);
							if (activity.audioCacheService.isTracked(uri)){
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded record loses its flag when caching is off or its
								// file is missing. A DOWNLOADED state without the flag gets the
								// flag back if the file exists, else resets to NONE.
								if (cacheItem.downloaded){
									if (!(caching && activity.isCachedFileExisting(cacheItem.fileName))){
										activity.audioCacheService.setDownloaded(uri, false);
										refreshList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
									if (caching && activity.isCachedFileExisting(cacheItem.fileName)){
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.NONE);
									}
									refreshList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED downloads are re-enqueued when downloads are allowed;
								// PLAYING or STREAMING marks on anything but the service's current
								// item become STOPPED.
								if (enqueueing && state == CacheItem.CacheState.QUEUED){
									if (item.isDownloadable() && !item.type.isLiveStream()){
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING){
									if (!equalPlaylists || !equalItems){
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.STOPPED);
										refreshList = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live player state.
							if (equalPlaylists && equalItems){
								if (activity.audioService.isPlaying()){
									if (activity.audioService.isStreaming()){
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.STREAMING);
										refreshList = true;
									} else {
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.PLAYING);
										refreshList = true;
									}
								} else if (activity.audioService.isPaused()){
									activity.audioCacheService
											.setStatus(uri, CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				} else {
					// Without a service only the disk reconciliation runs.
					count = localPlaylist.size();
					for (int i = 0; i < count; ++i){
						if (isCancelled()){
							break;
						}
						item = localPlaylist.getItem(i);
						if (item != null){
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)){
								CacheItem item2 = activity.audioCacheService.getItem(uri);
								if (item2.downloaded){
									if (!(caching && activity.isCachedFileExisting(item2.fileName))){
										activity.audioCacheService.setDownloaded(uri, false);
										refreshList = true;
									}
								} else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching && activity.isCachedFileExisting(item2.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.NONE);
									}
									refreshList = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(refreshList);
		}

		@Override
		protected final void onCancelled(){
		}

		@Override
		protected final void onPostExecute(final Object result){
			Boolean refreshList = (Boolean) result;
			// A cancelled task leaves the list alone.
			if (!isCancelled()){
				if (refreshList && activity.recyclerView != null){
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


}
