package com.fennenix.colinde.craciun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stationserver.StationServer;

/**
 * Drives a radio screen in the tests as a user and the system would: the host runs the
 * services the screen starts, taps go to the real views, menus are the screen's real menus.
 */
final class Screens {

	private Screens() {
	}

	/** The station stand-in, the device's media layer, and the playback service to bind to. */
	static void startHost() throws Exception {
		StationServer.start();
		Host.device();
		Host.bind(AudioService.class);
	}

	/** Opens a screen from the launcher, as a user tapping its title. */
	static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
		// The launcher lists the screens by simple class name in MainActivity.SCREENS, in row
		// order.
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		android.widget.ListView list = (android.widget.ListView) launcher.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (screen.getSimpleName().equals(MainActivity.SCREENS[i])) {
				list.performItemClick(null, i, i);
			}
		}
		// Starts the intent the launcher fired; if no row matched, there is no started intent.
		return Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** Runs the services until the station list shows. */
	static boolean awaitList(Activity screen) {
		return Host.await(() -> {
			Host.runStartedServices();
			return row(screen, 0) != null;
		});
	}

	/** A row of the station list as laid out now. */
	static View row(Activity screen, int position) {
		RecyclerView list = list(screen);
		// A RecyclerView lays out no rows until it is measured and laid out, here at 480 by 800.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// getChildAt counts laid-out children, which matches the position only while the list is
		// scrolled to the top.
		return list.getChildAt(position);
	}

	/** Taps a row of the station list. */
	static void tap(Activity screen, int position) {
		row(screen, position).performClick();
		Host.runStartedServices();
	}

	static AudioService player() {
		return Host.service(AudioService.class);
	}

	/** Runs the services until the player reaches the state. */
	static boolean awaitState(AudioService.PlaybackState state) {
		return Host.await(() -> {
			Host.runStartedServices();
			return player().getState() == state;
		});
	}

	static void click(Activity screen, int viewId) {
		screen.findViewById(viewId).performClick();
		Host.runStartedServices();
	}

	static String text(Activity screen, int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	/** Picks an item of the screen's options menu, as shown in its toolbar. */
	static void menu(Activity screen, int itemId) {
		// Idles first so the toolbar menu is inflated before an item is looked up.
		Host.idleMain();
		MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
		screen.onOptionsItemSelected(item);
		Host.runStartedServices();
	}

	static MenuItem menuItem(Activity screen, int itemId) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
	}

	/** Long-presses a row and picks the context menu item of the group. */
	static boolean contextItem(Activity screen, int position, int group) {
		// Builds the row's context menu as a long press would; returns false if no item is in the
		// group.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	/** The text a shown dialog holds in one of its views. */
	static String dialogText(Dialog dialog, int viewId) {
		TextView view = (TextView) dialog.findViewById(viewId);
		// A hidden view reads as "", so a test can check that a slot is empty or hidden with one
		// comparison.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text of the ACTION_SEND the screen started last. */
	static String shared(Activity screen) {
		// getNextStartedActivity takes the intent off the queue, so a second call does not return
		// it again.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return intent != null && Intent.ACTION_SEND.equals(intent.getAction())
				? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
	}
}
