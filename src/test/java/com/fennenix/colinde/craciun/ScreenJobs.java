package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.Consumer;

/** The jobs a user does on a joined radio screen, opened from the launcher, in one walk. */
final class ScreenJobs {

	private ScreenJobs() {
	}

	static <T extends Activity> T open(Class<T> screen) {
		T opened = Screens.openFromLauncher(screen).get();
		assertTrue(Screens.awaitList(opened));
		return opened;
	}

	/** Whether the time label changes its visibility within a second. */
	static boolean blinks(View time) {
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int half = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return before != half || half != time.getVisibility();
	}

	static Dialog awaitTrackInfo(Activity screen) {
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		return shadowOf(screen).getDialogById(2);
	}

	/**
	 * The list shows its rows, a fresh launch plays the first station, pause makes the time label
	 * blink and only pause does, play resumes, stop stops; the first station's track info is its
	 * status page; share tells what plays; refresh spins until the list is expanded again.
	 */
	static void walk(Activity screen, int rows) {
		assertEquals(rows, Screens.list(screen).getAdapter().getItemCount());
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		String station = Screens.player().getCurrentItem().uri;
		assertEquals(((AudioItem) ((PlaylistAdapter) Screens.list(screen).getAdapter()).getItem(0)).uri, station);
		assertEquals("Station 1", Screens.text(screen, R.id.track_title));
		View time = screen.findViewById(R.id.time_current);
		assertFalse(blinks(time));

		Screens.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, Screens.player().getState());
		assertTrue(blinks(time));
		Screens.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertFalse(blinks(time));
		Screens.click(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Screens.player().getState());
		assertFalse(blinks(time));
		assertEquals(View.VISIBLE, time.getVisibility());

		assertTrue(Screens.contextItem(screen, 0, 6));
		Dialog info = awaitTrackInfo(screen);
		// the stand-in names the song after the station: http://localhost:18086/<station>/stream
		assertTrue(Screens.dialogText(info, R.id.title_text).endsWith("Song of " + station.split("/")[3]));
		assertTrue(Screens.dialogText(info, R.id.shoutcast_text).startsWith("Station is online"));
		info.dismiss();

		Screens.click(screen, R.id.play);
		assertTrue(Screens.awaitState(AudioService.PlaybackState.Playing));
		Screens.menu(screen, R.id.share);
		assertEquals("Listening to Station 1 " + station, Screens.shared(screen));

		screen.onOptionsItemSelected(Screens.menuItem(screen, R.id.refresh));
		assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		Host.runStartedServices();
		assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
		assertEquals(rows, Screens.list(screen).getAdapter().getItemCount());
	}

	/**
	 * The rule of the screens whose track info helpers Radio248932 lacks: a lookup without an item
	 * ends in a toast, and a bundled track that cannot be opened shows its title alone. The
	 * screen's pending item is set through the consumer; the dialog ends with none pending.
	 */
	static void lookupsThatCannotStart(Activity screen, Consumer<AudioItem> pending) {
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));

		pending.accept(new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.Type.FILE, "", "", ""));
		screen.showDialog(3);
		Dialog info = awaitTrackInfo(screen);
		assertEquals("Missing", Screens.dialogText(info, R.id.title_text));
		assertEquals("Not bundled", Screens.dialogText(info, R.id.description_text));
		info.dismiss();
		screen.removeDialog(2);
	}
}
