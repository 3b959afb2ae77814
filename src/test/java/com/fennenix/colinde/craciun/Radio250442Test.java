package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The jobs of Radio250442, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250442Test {
	private static final String STATION_1 = "http://localhost:18086/r250442a/stream";

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	private static Radio250442 open() {
		Radio250442 screen = Screens.openFromLauncher(Radio250442.class).get();
		assertTrue(Screens.awaitList(screen));
		return screen;
	}

	/** Whether the time label keeps its visibility for a second, or blinks. */
	private static boolean blinks(View time) {
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int half = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return before != half || half != time.getVisibility();
	}

	private static Dialog awaitTrackInfo(Radio250442 screen) {
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		Radio250442 screen = open();
		assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		assertEquals(STATION_1, Screens.player().getCurrentItem().uri);
		assertEquals("Station 1", Screens.text(screen, R.id.track_title));
		View time = screen.findViewById(R.id.time_current);
		assertFalse(blinks(time));

		Screens.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, Screens.player().getState());
		assertTrue(blinks(time));
		Screens.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertFalse(blinks(time));
		Screens.click(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());
		assertFalse(blinks(time));
		assertEquals(View.VISIBLE, time.getVisibility());

		assertTrue(Screens.contextItem(screen, 0, 6));
		Dialog info = awaitTrackInfo(screen);
		assertTrue(Screens.dialogText(info, R.id.title_text).endsWith("Song of r250442a"));
		assertTrue(Screens.dialogText(info, R.id.shoutcast_text).startsWith("Station is online"));
		info.dismiss();

		Screens.click(screen, R.id.play);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		Screens.menu(screen, R.id.share);
		assertEquals("Listening to Station 1 " + STATION_1, Screens.shared(screen));

		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		Host.runStartedServices();
		assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
	}

	/** Unlike Radio248932, a lookup that cannot start ends in a message or in the title alone. */
	@Test
	public void aLookupWithoutItemToastsAndABundledTrackThatCannotBeOpenedShowsItsTitle() throws Exception {
		Radio250442 screen = open();
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));

		screen.pendingAudioItem = new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.Type.FILE, "", "", "");
		screen.showDialog(3);
		Dialog info = awaitTrackInfo(screen);
		assertEquals("Missing", Screens.dialogText(info, R.id.title_text));
		assertEquals("Not bundled", Screens.dialogText(info, R.id.description_text));
		assertNull(screen.pendingAudioItem);
	}
}
