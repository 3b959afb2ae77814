/*
 * Checks the Radio250435 screen in Robolectric: first the walk that every screen test shares, then
 * its track info lookup. Each test starts the host in setUp, opens the screen from the launcher
 * and waits for the station list. The second test runs the lookup three ways: from row 3's context
 * menu, with a pending item that cannot be loaded, and with no pending item. Each time it checks
 * the fields of dialog 2, the last toast and that dialog 3 is gone.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of Radio250435, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250435Test {

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	private static Dialog awaitTrackInfo(Radio250435 screen) {
		// Polls until dialog 2 both exists and is showing, because a plain non-null check could
		// pass before the dialog is shown.
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		ScreenJobs.walk(Radio250435.class, "r250435a", 4);
	}

	/** This screen's helpers: tags in the artist/album/year slots, and the posts that tell what failed. */
	@Test
	public void theHelpersShowTheTagsOrTellWhatFailedAndCloseTheProgressDialog() throws Exception {
		Radio250435 screen = Screens.openFromLauncher(Radio250435.class).get();
		assertTrue(Screens.awaitList(screen));
		assertTrue(Screens.contextItem(screen, 3, 6));
		Dialog info = awaitTrackInfo(screen);
		assertEquals("Song 1", Screens.dialogText(info, R.id.title_text));
		assertEquals("Placeholder Artist", Screens.dialogText(info, R.id.artist_text));
		assertEquals("2024", Screens.dialogText(info, R.id.year_text));
		screen.removeDialog(2);

		screen.pendingTrackInfoItem = new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.Type.FILE, "", "", "");
		screen.showDialog(3);
		info = awaitTrackInfo(screen);
		assertEquals("Missing", Screens.dialogText(info, R.id.title_text));
		// An empty string means the artist view is blank or hidden, since dialogText returns ""
		// for any view that is not VISIBLE.
		assertEquals("", Screens.dialogText(info, R.id.artist_text));
		assertEquals("Could not load the tags of missing.mp3", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));

		screen.removeDialog(2);
		screen.pendingTrackInfoItem = null;
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
