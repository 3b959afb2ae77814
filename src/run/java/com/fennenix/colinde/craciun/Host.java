package com.fennenix.colinde.craciun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * The application; services of an earlier test's application are forgotten, and so are the
	 * receivers they registered for local broadcasts, as in a new process.
	 */
	static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != runningFor) {
			RUNNING.clear();
			Object broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
			if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app) {
				ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			}
			runningFor = app;
		}
		return app;
	}

	/** The running instance of a (non-intent) service, created as the system would on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		// app() first: it forgets the services of an earlier test
		Application app = app();
		ServiceController<T> controller = (ServiceController<T>) RUNNING.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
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
