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

/** Rules some screens' tests check beyond the walk of ScreenJobs. */
final class ScreenRules {

	private ScreenRules() {
	}

	/** Whether the time label changes its visibility within a second. */
	private static boolean blinks(View time) {
		int before = time.getVisibility();
		// Two half-second steps: a change at either one counts as a blink, so a label that flips
		// every 500 ms is caught.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int half = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return before != half || half != time.getVisibility();
	}

	/** On a screen playing its station: the time label blinks while paused and at no other time. */
	static void blinksOnlyWhilePaused(Activity screen) {
		View time = screen.findViewById(R.id.time_current);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		assertFalse(blinks(time));
		Screens.click(screen, R.id.pause);
		assertTrue(blinks(time));
		Screens.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, Screens.player().getState());
		// After resuming, the label must stay visible and not be left hidden by the blink.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertFalse(blinks(time));
		Screens.click(screen, R.id.stop);
		assertFalse(blinks(time));
		// After stop, the label must also come to rest visible.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	/**
	 * The rule of the screens whose track info helpers Radio248932 lacks: a lookup without an item
	 * ends in the error toast, and a bundled track that cannot be opened shows its title alone.
	 * The consumer sets the screen's pending item.
	 */
	static void lookupsThatCannotStart(Activity screen, Consumer<AudioItem> pending) {
		// No pending item is set here, so the lookup cannot start and only the toast is left.
		screen.showDialog(3);
		Host.idleMain();
		assertEquals("Unable to get track info", Screens.lastToast());
		assertNull(shadowOf(screen).getDialogById(3));

		pending.accept(new AudioItem("missing.mp3", "Missing", "Not bundled", AudioItem.Type.FILE, "", "", ""));
		screen.showDialog(3);
		assertTrue(Host.await(() -> shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing()));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertEquals("Missing", Screens.dialogText(info, R.id.title_text));
		assertEquals("Not bundled", Screens.dialogText(info, R.id.description_text));
		info.dismiss();
		// Removed, not just dismissed, so a later showDialog(2) builds a new dialog and awaits do
		// not see this one.
		screen.removeDialog(2);
	}
}
