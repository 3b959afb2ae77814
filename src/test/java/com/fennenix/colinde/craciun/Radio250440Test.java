package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of Radio250440, run from the launcher against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio250440Test {

	@Before
	public void setUp() throws Exception {
		Screens.startHost();
	}

	@Test
	public void listPlayPauseStopTrackInfoShareAndRefresh() throws Exception {
		ScreenJobs.walk(Radio250440.class, "r250440a", 4);
	}

	/**
	 * Unlike Radio248932, a lookup that cannot start ends in a message or in the title alone, and
	 * a track's title tag stands in for its title.
	 */
	@Test
	public void aLookupWithoutItemToastsABundledTrackThatCannotBeOpenedShowsItsTitleAndTheTitleTagWins()
			throws Exception {
		Radio250440 screen = Screens.openFromLauncher(Radio250440.class).get();
		assertTrue(Screens.awaitList(screen));
		// The shared rule runs first and leaves dialog 2 removed, so the await below sees a new
		// dialog.
		ScreenRules.lookupsThatCannotStart(screen, item -> screen.pendingTrackInfoItem = item);

		// A remote track titled "Remote": its title tag "Song 1" takes the title slot in its
		// place.
		screen.pendingTrackInfoItem = new AudioItem("http://localhost:18086/files/song1.mp3", "Remote", "",
				AudioItem.Type.FILE, "", "", "");
		screen.showDialog(3);
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& "Song 1".equals(Screens.dialogText(shadowOf(screen).getDialogById(2), R.id.title_text))));
		assertEquals("Placeholder Artist", Screens.dialogText(shadowOf(screen).getDialogById(2), R.id.artist_text));
	}
}
