package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the eleventh radio screen, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250446Test {
	private static final String STATION_1 = "http://localhost:18086/r250446a/stream";

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	private static Radio250446 open() {
		Radio250446 screen = Screens.openFromLauncher(Radio250446.class).get();
		assertTrue(Screens.awaitList(screen));
		return screen;
	}

	private static Dialog awaitTrackInfo(Radio250446 screen) {
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		Radio250446 screen = open();
		assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		assertEquals(STATION_1, Screens.player().getCurrentItem().uri);
		assertEquals("Station 1", Screens.text(screen, R.id.track_title));

		Screens.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, Screens.player().getState());
		Screens.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		Screens.menu(screen, R.id.share);
		assertEquals("Listening to Station 1 " + STATION_1, Screens.shared(screen));
		Screens.click(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());

		assertTrue(Screens.contextItem(screen, 0, 6));
		Dialog info = awaitTrackInfo(screen);
		assertTrue(Screens.dialogText(info, R.id.title_text).endsWith("Song of r250446a"));
		assertTrue(Screens.dialogText(info, R.id.shoutcast_text).startsWith("Station is online"));
		info.dismiss();

		assertTrue(Screens.contextItem(screen, 3, 4));
		assertEquals("Listening to Song 1 http://localhost:18086/files/song1.mp3", Screens.shared(screen));

		Host.idleMain();
		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		Host.runStartedServices();
		assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
	}

	/** Unlike Radio248932, its helpers tell the user what could not be looked up. */
	@Test
	public void aLookupWithoutTrackShowsTheErrorToastAndAMissingBundledTrackItsTitleAlone() throws Exception {
		Radio250446 screen = open();
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));

		screen.trackInfoItem = new AudioItem("missing.mp3", "Lost song", "Not bundled", AudioItem.Type.FILE, "", "", "");
		screen.showDialog(3);
		Dialog info = awaitTrackInfo(screen);
		assertEquals("Lost song", Screens.dialogText(info, R.id.title_text));
		assertEquals("Not bundled", Screens.dialogText(info, R.id.description_text));
		assertNull(screen.trackInfoItem);
	}
}
