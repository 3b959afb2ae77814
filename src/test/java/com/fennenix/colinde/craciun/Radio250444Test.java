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

/** The jobs of Radio250444, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250444Test {

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		ScreenJobs.walk(Radio250444.class, "r250444a", 4);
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
