/*
 * Drives one radio screen through the jobs that every screen test shares, then returns the screen
 * for further checks. walk opens the screen from the launcher and waits for the list and for
 * playback. It then uses the pause, play and stop buttons, the track info context item, the share
 * menu and the refresh menu, in that order. The order matters because each step expects the player
 * state that the step before it left.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

/**
 * The walk every screen's test takes from the launcher: the list shows, track 0 plays, pause,
 * resume, stop, track info of the live station, share, refresh with shuffle on.
 */
final class ScreenJobs {

	private ScreenJobs() {
	}

	/** Walks the jobs on a screen whose first row is the live station {@code station} of the stand-in. */
	static <T extends Activity> T walk(Class<T> screenClass, String station, int rows) throws Exception {
		T screen = Screens.openFromLauncher(screenClass).get();
		assertTrue(Screens.awaitList(screen));
		assertEquals(rows, Screens.list(screen).getAdapter().getItemCount());
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		String uri = "http://localhost:18086/" + station + "/stream";
		assertEquals(uri, Screens.player().getCurrentItem().uri);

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
		assertTrue(Screens.dialogText(info, R.id.title_text).endsWith("Song of " + station));
		assertTrue(Screens.dialogText(info, R.id.shoutcast_text).startsWith("Station is online"));
		info.dismiss();

		// Stop left the player Stopped, so playback is started again and awaited before sharing,
		// because the shared text is checked against the playing station's URI.
		Screens.click(screen, R.id.play);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		Screens.menu(screen, R.id.share);
		assertEquals("Listening to Station 1 " + uri, Screens.shared(screen));

		Screens.menu(screen, R.id.shuffle_mode_on);
		// Called directly so that the expanded refresh action view can be checked before the
		// started services run and collapse it.
		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		Host.runStartedServices();
		assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		assertEquals(rows, Screens.list(screen).getAdapter().getItemCount());
		assertEquals("shuffle stays on", Playlist.ShuffleMode.SHUFFLE, Screens.player().getPlaylist().shuffleMode);
		return screen;
	}
}
