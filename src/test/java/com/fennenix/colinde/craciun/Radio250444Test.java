package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertTrue;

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
		// The first row is the live station "r250444a", and the list has 4 rows.
		ScreenJobs.walk(Radio250444.class, "r250444a", 4);
	}

	/** Unlike Radio248932, a lookup that cannot start ends in a message or in the title alone. */
	@Test
	public void aLookupWithoutItemToastsAndABundledTrackThatCannotBeOpenedShowsItsTitle() throws Exception {
		Radio250444 screen = Screens.openFromLauncher(Radio250444.class).get();
		assertTrue(Screens.awaitList(screen));
		// Each screen names its pending item field differently; the consumer sets this screen's
		// field.
		ScreenRules.lookupsThatCannotStart(screen, item -> screen.pendingItem = item);
	}
}
