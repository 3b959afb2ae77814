package com.fennenix.colinde.craciun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Plays the system's part for the app under Robolectric, where startService only records the
 * intent and bindService connects nothing: it runs the real service classes for the intents the
 * app started, and hands the real binder of a service to the screens that bind it. Used by the
 * start command (StartApp) and by the tests.
 */
public final class Host {
	/**
	 * One controller per service class, as the system keeps one instance per process; cleared when
	 * the application changes.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();
	/**
	 * Start ids rise across all services and are never reset.
	 */
	private static int startId;
	/**
	 * The application RUNNING belongs to; a different one means a new test.
	 */
	private static Application runningFor;

	private static final String ASSETS = "src/main/assets";
	private static final String STATION_FILES = "stubs/www/files";
	/**
	 * Must match the URL the app plays, since readTags keys the tags of these files by it.
	 */
	private static final String STATION_FILES_URL = "http://localhost:18086/files/";
	// The ID3v2 text frames the media scanner reads, by the retriever's keys.
	private static final Map<String, Integer> TAG_FRAMES = new HashMap<>();
	static {
		TAG_FRAMES.put("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
		TAG_FRAMES.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
		TAG_FRAMES.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
		TAG_FRAMES.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
		// TYER is the ID3v2.3 year frame and TDRC the v2.4 one; both give YEAR.
		TAG_FRAMES.put("TDRC", MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
	/**
	 * Indexed by the frame's encoding byte, 0 to 3.
	 */
	private static final String[] ID3_ENCODINGS = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };

	private Host() {
	}

	/**
	 * The application; services of an earlier test's application are forgotten, and so are the
	 * receivers they registered for local broadcasts, as in a new process.
	 */
	static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		// Each test gets a new Application, so a change of instance marks a new test.
		if (app != runningFor) {
			RUNNING.clear();
			// The support library keeps its singleton in mInstance. It is dropped only when it is
			// bound to another context, so getInstance builds a fresh one for this app.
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
			// create() runs onCreate only; onStartCommand comes later from deliver.
			controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
			RUNNING.put(cls, controller);
		}
		return controller.get();
	}

	/** Makes a later bindService for this class connect to the running instance's binder. */
	public static <T extends Service> T bind(Class<T> cls) {
		T service = service(cls);
		// The binder comes from the service's own onBind, so clients reach the same instance
		// service() returns.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
				service.onBind(new Intent(app(), cls)));
		return service;
	}

	/** Runs every service intent the app has started so far, and those they start in turn. */
	public static int runStartedServices() {
		int count = 0;
		// next() idles the main looper first, so a service started from work the previous one
		// posted is found too.
		for (Intent intent = next(); intent != null; intent = next()) {
			deliver(intent);
			count++;
		}
		// Runs what the last service posted, such as its local broadcasts, which are delivered on
		// the main looper.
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
			// Needs an explicit component; an implicit intent has no class name here.
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no service class for " + intent, e);
		}
		if (IntentService.class.isAssignableFrom(cls)) {
			// Each intent gets a new IntentService, as a system one stops once its queue is empty.
			IntentService service = (IntentService) Robolectric
					.buildIntentService((Class<? extends IntentService>) cls, intent).create().startCommand(0, ++startId).get();
			// onHandleIntent runs on the service's own looper; idling it works the intent off
			// before onDestroy quits that looper.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			service.onDestroy();
			return;
		}
		service(cls);
		ServiceController<? extends Service> controller = RUNNING.get(cls);
		controller.withIntent(intent).startCommand(0, ++startId);
		// A service that stopped itself is destroyed only when nothing is bound to it, as the
		// system does.
		if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(app()).getBoundServiceConnections().isEmpty()) {
			controller.destroy();
			RUNNING.remove(cls);
		}
	}

	/**
	 * Acts as the device's media layer, which Robolectric leaves to the host: the player plays a
	 * web source that answers, for the length it reports (a live stream reports none and plays
	 * on), and a file of the app's own for half a minute; its media scanner knows the tags (see
	 * readTags). Robolectric forgets this after each test, so every test that plays calls it.
	 */
	public static void device() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		readTags();
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String name = ReflectionHelpers.getField(source, "dataSource");
		// Any source not starting with "http" counts as a file of the app's own, 30000 ms long.
		if (!name.startsWith("http")) {
			return new ShadowMediaPlayer.MediaInfo(30000, 0);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			try {
				// A source that does not answer 200 gets no media info.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// For example, 480000 bytes give 30000 ms.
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
		// The condition is tried once more after the deadline, so a result posted during the last
		// sleep still counts.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				idleMain();
				if (condition.call()) {
					return true;
				}
				// The 20 ms between looper passes gives the background threads time to run.
				Thread.sleep(20);
			}
			return condition.call();
		} catch (Exception e) {
			// Any exception from the condition, an interrupt included, ends the wait as an
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Plays the device's media scanner for MediaMetadataRetriever, a shadow that knows no file:
	 * registers the ID3v2 tags read from the bytes of every asset the app can openFd and of every
	 * file the station stand-in serves. Each openFd yields a new descriptor, so a descriptor is
	 * keyed by its start offset in the package; a served file by its URL. Robolectric resets this
	 * between tests: call it in setup.
	 */
	public static void readTags() throws IOException {
		// The shadow then names each asset descriptor "asset@<offset>", the key addTags is given
		// below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (Path path : files(ASSETS)) {
			// A relative name with '/' on every OS, as the asset manager expects.
			String name = Paths.get(ASSETS).relativize(path).toString().replace(File.separatorChar, '/');
			AssetFileDescriptor fd;
			try {
				fd = app().getAssets().openFd(name);
			} catch (IOException e) {
				continue; // stored compressed: the app cannot openFd it
			}
			addTags("asset@" + fd.getStartOffset(), Files.readAllBytes(path));
			// Only the offset is needed, so the descriptor is closed at once.
			fd.close();
		}
		for (Path path : files(STATION_FILES)) {
			// Only the file name is used, so a file in a subfolder is keyed as if it were at the
			// top.
			addTags(STATION_FILES_URL + path.getFileName(), Files.readAllBytes(path));
		}
	}

	private static List<Path> files(String dir) throws IOException {
		// A missing folder gives no files rather than an error.
		if (!new File(dir).isDirectory()) {
			return Collections.emptyList();
		}
		try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
			return paths.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	// The text frames of an ID3v2.3/2.4 tag at the start of the file (no extended header).
	private static void addTags(String source, byte[] b) {
		// A file shorter than the 10-byte header, or without "ID3" at byte 0, gets no tags.
		if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
			return;
		}
		// Bytes 6 to 9 hold the tag size without the header; the scan stops at the end of the tag
		// or of the file, whichever comes first.
		int end = Math.min(b.length, 10 + syncsafe(b, 6));
		// A frame needs its full 10-byte header before end; a zero byte where an ID should be
		// starts the padding.
		for (int i = 10; i + 10 <= end && b[i] != 0;) {
			String id = new String(b, i, 4, StandardCharsets.ISO_8859_1);
			// ID3v2.4 (version byte 4) stores frame sizes syncsafe; v2.3 stores them as a plain
			// 32-bit big-endian number.
			int size = b[3] == 4 ? syncsafe(b, i + 4) : (b[i + 4] & 255) << 24 | (b[i + 5] & 255) << 16
					| (b[i + 6] & 255) << 8 | b[i + 7] & 255;
			// size > 1 skips frames that hold only the encoding byte.
			if (TAG_FRAMES.containsKey(id) && size > 1) {
				// Byte i + 10 is the encoding, followed by size - 1 bytes of text.
				String text = new String(b, i + 11, size - 1, Charset.forName(ID3_ENCODINGS[b[i + 10]]));
				// The text ends at the first NUL; of several NUL-separated values only the first
				// is kept.
				int nul = text.indexOf('\0');
				ShadowMediaMetadataRetriever.addMetadata(source, TAG_FRAMES.get(id), nul == -1 ? text : text.substring(0, nul));
			}
			// Every frame, kept or not, is passed over by its 10-byte header plus its size.
			i += 10 + size;
		}
	}

	private static int syncsafe(byte[] b, int at) {
		// Syncsafe means 7 bits per byte with the high bit 0, so 00 00 02 01 gives 2 * 128 + 1 =
		// 257.
		return (b[at] & 127) << 21 | (b[at + 1] & 127) << 14 | (b[at + 2] & 127) << 7 | b[at + 3] & 127;
	}
}
