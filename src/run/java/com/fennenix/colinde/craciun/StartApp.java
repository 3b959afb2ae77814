package com.fennenix.colinde.craciun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stationserver.StationServer;

/**
 * The start command: runs the app's launcher on Robolectric with the station stand-in, prints
 * what the screen shows and writes a screenshot to target/screenshots. With -Dopen=N it then
 * taps the N-th screen of the list (0 = the first) and shows that screen once its stations are
 * in, playing its first station.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StationServer.start();
		Host.device();
		Host.bind(AudioService.class);
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("launcher", launcher);
		// The launcher is printed and saved before the property is read, so a missing or empty
		// -Dopen still leaves its screenshot and then ends the run.
		String open = System.getProperty("open");
		if (open == null || open.isEmpty()) {
			return;
		}
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// A value that is not a whole number fails here with NumberFormatException.
		int position = Integer.parseInt(open);
		// getChildAt counts the rows laid out on screen, not the adapter, so N stays valid only
		// while the list shows its top row; N is passed as both position and id.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		final Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		// Each round runs the services the new screen started, so its list loads and playback can
		// begin; the result of the wait is not checked, so a screen that never plays is still
		// shown.
		Host.await(() -> {
			Host.runStartedServices();
			return Host.service(AudioService.class).isPlaying();
		});
		// The short class name starts with a dot, as in ".Radio248932"; dropping it gives the file
		// name "Radio248932.png".
		show(intent.getComponent().getShortClassName().substring(1), screen);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at a fixed 480x800 gives the text dump and the bitmap the same
		// size; without it the views have no size to draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + name + ": " + activity.getTitle());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getPath());
	}

	/** Prints the text of every shown text view, in layout order. */
	private static void print(View view) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
