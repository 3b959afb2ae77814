package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of Radio250442, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250442Test {

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	/** Also: the time label blinks only while paused. */
	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		// The walk leaves the screen playing, which blinksOnlyWhilePaused needs at its start.
		ScreenRules.blinksOnlyWhilePaused(ScreenJobs.walk(Radio250442.class, "r250442a", 4));
	}

	/** Unlike Radio248932, a lookup that cannot start ends in a message or in the title alone. */
	@Test
	public void aLookupWithoutItemToastsAndABundledTrackThatCannotBeOpenedShowsItsTitle() throws Exception {
		Radio250442 screen = Screens.openFromLauncher(Radio250442.class).get();
		assertTrue(Screens.awaitList(screen));
		// Each screen names its pending item field differently; the consumer sets this screen's
		// field.
		ScreenRules.lookupsThatCannotStart(screen, item -> screen.pendingAudioItem = item);
	}
}
