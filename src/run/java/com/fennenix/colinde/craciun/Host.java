package com.fennenix.colinde.craciun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app under Robolectric, where startService only records the
 * intent and bindService connects nothing: it runs the real service classes for the intents the
 * app started, and hands the real binder of a service to the screens that bind it. Used by the
 * start command (StartApp) and by the tests.
 */
public final class Host {
	private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();
	private static int startId;
	private static Application runningFor;

	private Host() {
	}

	/** The application; services of an earlier test's application are forgotten. */
	static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != runningFor) {
			RUNNING.clear();
			runningFor = app;
		}
		return app;
	}

	/** The running instance of a (non-intent) service, created as the system would on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<T> controller = (ServiceController<T>) RUNNING.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, new Intent(app(), cls)).create();
			RUNNING.put(cls, controller);
		}
		return controller.get();
	}

	/** Makes a later bindService for this class connect to the running instance's binder. */
	public static <T extends Service> T bind(Class<T> cls) {
		T service = service(cls);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
				service.onBind(new Intent(app(), cls)));
		return service;
	}

	/** Runs every service intent the app has started so far, and those they start in turn. */
	public static int runStartedServices() {
		int count = 0;
		for (Intent intent = next(); intent != null; intent = next()) {
			deliver(intent);
			count++;
		}
		idleMain();
		return count;
	}

	private static Intent next() {
		idleMain();
		return shadowOf(app()).getNextStartedService();
	}

	/** Delivers one service intent: an IntentService works it off on its own worker thread. */
	@SuppressWarnings("unchecked")
	public static void deliver(Intent intent) {
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no service class for " + intent, e);
		}
		if (IntentService.class.isAssignableFrom(cls)) {
			IntentService service = (IntentService) Robolectric
					.buildIntentService((Class<? extends IntentService>) cls, intent).create().startCommand(0, ++startId).get();
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			service.onDestroy();
			return;
		}
		service(cls);
		ServiceController<? extends Service> controller = RUNNING.get(cls);
		controller.withIntent(intent).startCommand(0, ++startId);
		if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(app()).getBoundServiceConnections().isEmpty()) {
			controller.destroy();
			RUNNING.remove(cls);
		}
	}

	/**
	 * Acts as the device's media layer, which Robolectric leaves to the host: the player plays a
	 * web source that answers, for the length it reports (a live stream reports none and plays
	 * on), and a file of the app's own for half a minute. Robolectric forgets this after each
	 * test, so every test that plays calls it.
	 */
	public static void device() {
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String name = ReflectionHelpers.getField(source, "dataSource");
		if (!name.startsWith("http")) {
			return new ShadowMediaPlayer.MediaInfo(30000, 0);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				long length = connection.getContentLengthLong();
				// 128 kbps: 16 bytes a millisecond; a stream with no length plays for a day.
				return new ShadowMediaPlayer.MediaInfo(length > 0 ? (int) (length / 16) : 86400000, 0);
			} finally {
				connection.disconnect();
			}
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for work on real background threads (AsyncTask, network) to post its result, running
	 * the main looper meanwhile, until the condition holds or ten seconds pass.
	 */
	public static boolean await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				idleMain();
				if (condition.call()) {
					return true;
				}
				Thread.sleep(20);
			}
			return condition.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
