package com.fennenix.colinde.craciun;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The one playback service all radio screens bind to. It plays the current item of the playlist
 * a screen hands it, keeps that shared playlist's current index and player state up to date, and
 * reports every change by local broadcast. While a track is loaded it runs in the foreground
 * with a notification that reopens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** What the player is doing; the screens compare it and save its name. */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.fennenix.colinde.craciun.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String EXTRA_PREFIX = "com.fennenix.colinde.craciun.extra.";
	private static final String BROADCAST_PREFIX = "com.fennenix.colinde.craciun.broadcast.";
	private static final String CHANNEL_ID = "playback";

	/** The running service, so the playlist managers' hooks can reach it. */
	private static volatile AudioService instance;

	/** The player type the screens ask for (always 3); echoed with every state change. */
	public int playerType;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText = "";
	private MediaPlayer player;
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// A PLAY for a playlist the service does not hold waits here until its manager loads it.
	private String pendingPlaylistId;
	/**
	 * -1 means the playlist's current item.
	 */
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks for onRebind when screens bind again after all have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the last player type is kept.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// A PLAY naming another playlist waits for it to load; with no PLAYLIST_ID, the
			// playlist held now plays.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_NEXT.equals(action)) {
			Playlist current = playlist;
			// advance returns false when there is nothing to move to, and then nothing changes.
			if (current != null && current.advance(Playlist.AdvanceMode.MANUAL)) {
				play(current.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			Playlist current = playlist;
			// An empty playlist is skipped, so previous is never called on it.
			if (current != null && current.size() > 0) {
				current.previous();
				play(current.getCurrentIndex());
			}
		}
		// A killed service is not restarted; the null-intent case is handled anyway.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A newer service may already have replaced it, and that one stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** A playlist manager loaded a playlist; a PLAY that waited for it starts now. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			// Posted to the main thread, where the pending fields are used, whatever thread the
			// loader calls from.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A load for any other playlist is ignored. The pending id is cleared first,
					// so a second load of the same list does not play it again.
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * A playlist manager replaced a playlist by its expansion. The screens hand the expanded list
	 * over themselves, so the playing item is left alone.
	 */
	public static void onPlaylistExpanded(Playlist preExpansion) {
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Swaps the playlist without touching what plays: a reloaded list equal to the old one keeps
	 * the sound going. The list takes the service's repeat mode and player state.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new list takes the service's repeat mode and player state, so a screen reading
			// it sees what plays.
			playlist.repeatMode = repeatMode;
			playlist.playerState = state;
		}
	}

	/** The item being played, prepared or paused, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: preparing, playing or paused. */
	public boolean hasCurrentTrack() {
		return state != PlaybackState.Stopped;
	}

	/** The title line of the current item, or "" when nothing plays. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The elapsed position in seconds, or -1 when there is none. */
	public int getPosition() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			// Milliseconds to whole seconds, e.g. 65400 ms gives 65. While preparing there is no
			// position yet.
			return player.getCurrentPosition() / 1000;
		}
		return -1;
	}

	/** The current item comes from the network rather than from the app's own files. */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && item.hasUrl();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist current = playlist;
		return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		Playlist current = playlist;
		if (current != null) {
			current.repeatMode = mode;
		}
	}

	/** Whether playback counts as automatic; the screens always pass false, and PLAY ignores it. */
	public void setAutoPlay(boolean autoPlay) {
	}

	/** Stops and releases the player; the playlist stays. */
	public void stopPlayback() {
		releasePlayer();
		currentItem = null;
		setNowPlayingText("");
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent drops the wait; nothing plays and nothing is broadcast.
				pendingPlaylistId = null;
			}
		}
	}

	/**
	 * Plays the item at index (-1: the playlist's current one). The item already loaded resumes
	 * when paused and goes on when playing.
	 */
	private void play(int index) {
		Playlist current = playlist;
		if (current == null || current.size() == 0) {
			return;
		}
		if (index == -1) {
			// A playlist with no current item yet (-1) starts at 0.
			index = Math.max(current.getCurrentIndex(), 0);
		}
		AudioItem item = current.getItem(index);
		if (item == null) {
			return;
		}
		// The index moves even when the same item simply goes on.
		current.setCurrentIndex(index);
		// The same item while preparing or playing is left to go on; only a paused one is resumed.
		if (item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		start(item);
	}

	private void start(AudioItem item) {
		// The old player is released first; onPrepared ignores any player but the current one.
		releasePlayer();
		currentItem = item;
		// An item with no title shows its uri.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		setState(PlaybackState.Preparing);
		// TRACK_CHANGED follows the Preparing state, with the index already updated by the caller.
		send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX",
				playlist.getCurrentIndex()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// E.g. folder "music" and uri "a.mp3" open "music/a.mp3". openFd throws for
				// compressed assets, which then fail like any other error.
				AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + item.uri : item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The player has its own hold on the file once setDataSource returns, so the
				// descriptor is closed here.
				asset.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (Exception e) {
			fail(item);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// The paused position goes out so the screens can show where playback stopped.
			send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION",
					getPosition()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Only the current player starts; a released one is ignored.
		if (mediaPlayer == player) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/** A live stream that ends has stopped; a track moves on as the repeat and shuffle modes say. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist current = playlist;
		AudioItem item = currentItem;
		if (item != null && !item.type.isLiveStream() && current != null
				&& current.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			AudioItem next = current.getCurrentItem();
			if (next != null) {
				start(next);
				return;
			}
		}
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		// Returning true keeps MediaPlayer from calling onCompletion after the error.
		return true;
	}

	/** Stopped goes out before the error, whose message would otherwise be blanked by it. */
	private void fail(AudioItem item) {
		// item is passed in because stopPlayback clears currentItem, whose title the message still
		// needs.
		stopPlayback();
		send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
				getString(R.string.unable_to_play, item != null ? item.title : "")));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
	}

	/** The shared playlist learns the state before the screens hear of it. */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist current = playlist;
		if (current != null) {
			current.playerState = newState;
		}
		// Stopped does not post the notification again; stopPlayback removes it right after.
		if (newState != PlaybackState.Stopped) {
			// Each state change posts the notification again, so its icon and title follow the
			// state.
			startForeground(R.id.playback_notification, buildNotification());
		}
		send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	private void send(Intent intent) {
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Tapping the notification reopens the owning screen without starting playback again. */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating an existing channel again does not duplicate it. Low importance makes no
			// sound.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
						: android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		Playlist current = playlist;
		if (current != null && current.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, current.ownerClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// FLAG_IMMUTABLE only exists from API 23.
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras
			// follow the latest playlist owner.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
		}
		return builder.build();
	}
}
