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

/** The jobs of Radio250444, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250444Test {
	private static final String STATION_1 = "http://localhost:18086/r250444a/stream";

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		Radio250444 screen = Screens.openFromLauncher(Radio250444.class).get();
		assertTrue(Screens.awaitList(screen));
		assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		assertEquals(STATION_1, Screens.player().getCurrentItem().uri);

		Screens.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, Screens.player().getState());
		Screens.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		Screens.click(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());

		assertTrue(Screens.contextItem(screen, 0, 6));
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(Screens.dialogText(info, R.id.title_text).endsWith("Song of r250444a"));
		assertTrue(Screens.dialogText(info, R.id.shoutcast_text).startsWith("Station is online"));
		info.dismiss();

		Screens.menu(screen, R.id.share);
		assertEquals("Listening to Station 1 " + STATION_1, Screens.shared(screen));

		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		Host.runStartedServices();
		assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
	}

	/** Unlike Radio248932, a lookup with no track to look up tells the user so. */
	@Test
	public void trackInfoWithNoTrackShowsTheErrorToast() throws Exception {
		Radio250444 screen = Screens.openFromLauncher(Radio250444.class).get();
		assertTrue(Screens.awaitList(screen));
		screen.pendingItem = null;
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
