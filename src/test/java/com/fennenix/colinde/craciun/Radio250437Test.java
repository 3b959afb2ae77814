package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of Radio250437, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250437Test {

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		ScreenJobs.walk(Radio250437.class, "r250437a", 4);
	}

	/** Unlike Radio248932, this screen says so in a toast when the lookup has no track to look up. */
	@Test
	public void trackInfoWithoutATrackShowsTheErrorToast() throws Exception {
		Radio250437 screen = Screens.openFromLauncher(Radio250437.class).get();
		assertTrue(Screens.awaitList(screen));
		screen.pendingTrack = null;
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
