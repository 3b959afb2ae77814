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

/** The jobs of the eleventh radio screen, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250446Test {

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
		ScreenJobs.walk(Radio250446.class, "r250446a", 4);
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
