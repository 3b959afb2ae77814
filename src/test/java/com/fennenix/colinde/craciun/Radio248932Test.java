/*
 * Drives the first radio screen end to end under Robolectric. Screens.startHost prepares the host
 * before each test, and open() starts the screen from the launcher and waits for its list. The
 * tests then act through menus, context items, managed dialogs and manager intents, and check the
 * player service, the saved playlist JSON in the screen's files directory, and the playlist
 * manager's local broadcasts. Play time and blinking are moved forward by idling the main looper
 * for set durations. Track info uses dialog 3 as the progress dialog while the lookup runs and
 * dialog 2 to show the result.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/** The jobs of the first radio screen, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio248932Test {
	/**
	 * The first item of the expanded list, which a fresh launch plays.
	 */
	private static final String STATION_1 = "http://localhost:18086/r248932a/stream";

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	private Radio248932 open() {
		Radio248932 screen = Screens.openFromLauncher(Radio248932.class).get();
		assertTrue(Screens.awaitList(screen));
		return screen;
	}

	/**
	 * A second launch that loaded the saved file keeps this value; a new expansion writes a new
	 * one.
	 */
	private static long savedTimestamp(Activity screen) throws Exception {
		File file = new File(screen.getFilesDir(), "Radio248932_playlist.json");
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
	}

	@Test
	public void theListIsExpandedAndSavedThenASecondLaunchLoadsTheSavedFile() throws Exception {
		Radio248932 screen = open();
		PlaylistAdapter adapter = (PlaylistAdapter) Screens.list(screen).getAdapter();
		// The expanded list has five items, and the manager records its status as SAVED.
		assertEquals(5, adapter.getItemCount());
		assertEquals("Station 2", ((AudioItem) adapter.getItem(1)).title);
		assertEquals("http://localhost:18086/r248932c/stream", ((AudioItem) adapter.getItem(2)).uri);
		assertEquals(PlaylistStatus.SAVED, Radio248932_PlaylistManager.readStatus(screen));
		long expanded = savedTimestamp(screen);

		Radio248932 again = open();
		assertEquals(5, Screens.list(again).getAdapter().getItemCount());
		assertEquals(expanded, savedTimestamp(again));
	}

	@Test
	public void aPlaylistOlderThanADayIsStaleAndExpandedAgain() throws Exception {
		Radio248932 screen = open();
		File file = new File(screen.getFilesDir(), "Radio248932_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is set two days back, 2 * 86400000 ms, which is past the one-day limit, so
		// the next load finds the file stale.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		HeardBroadcasts heard = HeardBroadcasts.listen(screen,
				"com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		Intent load = new Intent("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.LOAD", null, screen,
				Radio248932_PlaylistManager.class)
				.putExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.FILENAME", "Radio248932_playlist.json");
		Host.deliver(load);
		// LocalBroadcastManager hands broadcasts out through the main looper, so it must idle
		// before the receiver holds anything.
		Host.idleMain();
		assertEquals("STALE", heard.intents.get(0).getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS"));
		// Running the started work lets the expansion the stale load began rewrite the file with a
		// new timestamp.
		Host.runStartedServices();
		assertNotEquals(json.getLong("timestamp"), savedTimestamp(screen));
	}

	@Test
	public void aCancelledManagerExpandsNothing() throws Exception {
		Radio248932 screen = open();
		HeardBroadcasts heard = HeardBroadcasts.listen(screen,
				"com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.ERROR",
				"com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		// This manager is built outside Host, so the CANCEL it gets first stays in effect when it
		// then handles the refresh.
		Radio248932_PlaylistManager manager = Robolectric.buildService(Radio248932_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.action.CANCEL"), 0, 1);
		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		// Taking the refresh's intent off the queue gives it to this manager and keeps it from
		// being run anywhere else.
		manager.onHandleIntent(shadowOf(screen.getApplication()).getNextStartedService());
		Host.idleMain();
		// The cancel makes the first broadcast report CANCELLED_EXPANDING, and no
		// PLAYLIST_EXPANDED follows.
		assertEquals("CANCELLED_EXPANDING", heard.intents.get(0)
				.getStringExtra("com.fennenix.colinde.craciun.PlaylistManager.extra.STATUS"));
		assertNull(heard.first("com.fennenix.colinde.craciun.Radio248932.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
	}

	@Test
	public void aFreshLaunchPlaysTrackZeroAndTheNotificationReopensTheScreenWithout() throws Exception {
		Radio248932 screen = open();
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		assertEquals(STATION_1, Screens.player().getCurrentItem().uri);
		assertEquals("Station 1", Screens.text(screen, R.id.track_title));
		// The foreground notification's content intent reopens this screen class.
		PendingIntent contentIntent = shadowOf(Screens.player()).getLastForegroundNotification().contentIntent;
		Intent reopen = shadowOf(contentIntent).getSavedIntent();
		assertEquals(Radio248932.class.getName(), reopen.getComponent().getClassName());

		Screens.click(screen, R.id.stop);
		// The screen is built from the saved intent, as tapping the notification would; after a
		// stop it must show the list without starting playback.
		ActivityController<Radio248932> fromNotification = ActivityController.of(new Radio248932(), reopen).setup();
		assertTrue(Screens.awaitList(fromNotification.get()));
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());
	}

	@Test
	public void playPauseResumeAndStop() throws Exception {
		Radio248932 screen = open();
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		// Item 3 is a remote file; playing it replaces the live station.
		Screens.tap(screen, 3);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		assertEquals("Song 1", Screens.text(screen, R.id.track_title));
		// 3100 ms of play shows "0:03", because the display counts whole seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", Screens.text(screen, R.id.time_current));

		Screens.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, Screens.player().getState());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the time view's visibility differs between the 500 ms and 1000 ms samples,
		// so it blinks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int blinked = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(blinked, time.getVisibility());

		Screens.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		// Resuming makes the time visible again, whatever phase the blink was in.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Song 1", Screens.player().getCurrentItem().title);

		Screens.click(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());
		// A stop resets the shown time to 0:00.
		assertEquals("0:00", Screens.text(screen, R.id.time_current));
		Screens.click(screen, R.id.play);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		// The stop in the menu must act like the stop button.
		Screens.menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());
	}

	/**
	 * The lookup runs on a background thread, so this polls until the result dialog, 2, is
	 * showing, for up to ten seconds.
	 */
	private static Dialog awaitTrackInfo(Radio248932 screen) {
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void trackInfoOfALiveStationComesFromItsStatusPage() throws Exception {
		Radio248932 screen = open();
		// Context item 6 on row 0 starts a lookup of the live station, which is read from its
		// status page.
		assertTrue(Screens.contextItem(screen, 0, 6));
		Dialog info = awaitTrackInfo(screen);
		assertTrue(Screens.dialogText(info, R.id.title_text).endsWith("Song of r248932a"));
		String status = Screens.dialogText(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Station is online"));
		// The status text begins with the online line and includes the bitrate from the page.
		assertTrue(status, status.contains("Bitrate: 128 kbps"));
		assertEquals("Live station", Screens.dialogText(info, R.id.description_text));
	}

	@Test
	public void aStationWithoutStatusPageShowsAloneAndIsNotAskedForAgain() throws Exception {
		Radio248932 screen = open();
		AudioItem gone = new AudioItem("http://localhost:18086/nosuch/stream", "Gone", "No status page",
				AudioItem.Type.LIVE, "", "", "");
		// Setting the pending item and then showing the progress dialog is how the screen starts a
		// lookup.
		screen.pendingTrackItem = gone;
		screen.showDialog(3);
		Dialog info = awaitTrackInfo(screen);
		assertEquals("Gone", Screens.dialogText(info, R.id.title_text));
		assertEquals("", Screens.dialogText(info, R.id.shoutcast_text));
		// A URI whose status page failed is remembered, and a second request for it starts no
		// task.
		assertEquals(gone.uri, screen.lastBadHtml);
		// Removing the dialog makes the next show build and prepare it again.
		screen.removeDialog(2);
		screen.pendingTrackItem = gone;
		screen.showDialog(3);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void tagsOfTheBundledAndTheRemoteTrack() throws Exception {
		Radio248932 screen = open();
		// Row 4 is the bundled asset; its tags come from what Host.readTags registered for its
		// offset in the package.
		assertTrue(Screens.contextItem(screen, 4, 6));
		Dialog info = awaitTrackInfo(screen);
		assertEquals("Placeholder Artist", Screens.dialogText(info, R.id.artist_text));
		assertEquals("Bundled Album", Screens.dialogText(info, R.id.album_text));
		assertEquals("2023", Screens.dialogText(info, R.id.year_text));
		info.dismiss();
		// Robolectric prepares a managed dialog only when it first makes it; Android does so at
		// every showDialog.
		screen.removeDialog(2);
		// Row 3 is the remote file, and its tags are registered under its URL.
		assertTrue(Screens.contextItem(screen, 3, 6));
		assertTrue(Host.await(() -> "Placeholder Album".equals(Screens.dialogText(shadowOf(screen).getDialogById(2), R.id.album_text))));
	}

	@Test
	public void aLookupOfTheBundledTrackRestoredBeforeTheListHasLoadedEnds() throws Exception {
		// The list is not awaited here, so the lookup starts before the playlist has loaded.
		Radio248932 screen = Screens.openFromLauncher(Radio248932.class).get();
		screen.pendingTrackItem = new AudioItem("bundled.mp3", "Bundled song", "", AudioItem.Type.FILE, "", "", "");
		screen.showDialog(3);
		Host.idleMain();
		// After one pass of the main looper the progress dialog does not exist, so the lookup has
		// ended.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		Radio248932 screen = open();
		// The lookup waits until the dialog is cancelled, as a slow status page would.
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor only queues the task's work, so the lookup stays unfinished until the test
		// runs it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		assertTrue(Screens.contextItem(screen, 0, 6));
		TrackInfoTask task = screen.trackInfoTask;
		shadowOf(screen).getDialogById(3).cancel();
		Host.idleMain();
		assertTrue(task.isCancelled());
		// The cancel clears the pending item as well as cancelling the task.
		assertNull(screen.pendingTrackItem);
		// Running the held work now completes a cancelled task, which must show no info dialog.
		held.get(0).run();
		Host.idleMain();
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void shareTellsWhatIsPlayingOrTheTrackPicked() throws Exception {
		Radio248932 screen = open();
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		Screens.menu(screen, R.id.share);
		// While playing, share names the station and adds its URI.
		assertEquals("Listening to Station 1 " + STATION_1, Screens.shared(screen));
		// Sharing the picked file through context item 4 on row 4 gives its title only.
		assertTrue(Screens.contextItem(screen, 4, 4));
		assertEquals("Listening to Bundled song", Screens.shared(screen));
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() throws Exception {
		Radio248932 screen = open();
		Host.idleMain();
		// The refresh spinner is an expanded action view, and it stays expanded until the started
		// expansion has run.
		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		Host.runStartedServices();
		assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		assertEquals(5, Screens.list(screen).getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatArePersistedAndRepeatAllWrapsAtTheEndOfTheList() throws Exception {
		Radio248932 screen = open();
		Screens.menu(screen, R.id.shuffle_mode_on);
		// Shuffle is saved as PLAYLIST_MODE and repeat as REPEAT_MODE, in the shared preferences
		// of that name.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Screens.player().getPlaylist().shuffleMode);
		Screens.menu(screen, R.id.shuffle_mode_off);
		Screens.menu(screen, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.fennenix.colinde.craciun.AudioActivity", 0)
				.getString("REPEAT_MODE", null));

		Screens.tap(screen, 4);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		// Row 4 is a file of the app's own, which Host plays for 30 s, so 31 s passes its end;
		// repeat all then wraps to item 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		assertEquals(STATION_1, Screens.player().getCurrentItem().uri);

		Screens.menu(screen, R.id.repeat_mode_off);
		Screens.tap(screen, 4);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		// With repeat off, the same end of the list stops playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());
	}

	@Test
	public void shuffleStaysOnWhenTheListIsExpandedAgain() throws Exception {
		Radio248932 screen = open();
		Screens.menu(screen, R.id.shuffle_mode_on);
		// A refresh rebuilds the player's playlist, and that list must keep shuffle on.
		Screens.menu(screen, R.id.refresh);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Screens.player().getPlaylist().shuffleMode);
	}

	@Test
	public void goToCurrentTrackAndUp() throws Exception {
		Radio248932 screen = open();
		Screens.menu(screen, R.id.goto_current_track);
		// With nothing playing, going to the current track shows a toast instead of scrolling.
		assertEquals("There is no current track", Screens.lastToast());
		// Up starts the launcher and finishes this screen.
		screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
