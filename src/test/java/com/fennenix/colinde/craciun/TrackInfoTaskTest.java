/*
 * Runs the three info tasks against the local station server and a throwaway server, recording
 * every callback into one list so each test checks the exact sequence. Status tasks report through
 * a listener with result and error paths, and tag tasks report through a one-method callback.
 * finish waits for each task before the next step, which keeps the recorded order fixed.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private static final String STATION = "http://localhost:18086/";

	// What the tasks called back, in order.
	private final List<Object> calls = new ArrayList<>();
	/**
	 * An error is recorded as "url code" text so assertError can compare it with one string.
	 */
	private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
		@Override
		public void onResult(TrackInfo2 info) {
			calls.add(info);
		}

		@Override
		public void onError(String url, int errorCode) {
			calls.add(url + " " + errorCode);
		}
	};
	private final TrackInfoCallback callback = calls::add;

	@Before
	public void setUp() throws Exception {
		StationServer.start();
		Host.readTags();
	}

	@Test
	public void readsTheStatusOfALiveStation() throws Exception {
		// Reading one byte means the server has already counted this listener. Keeping the stream
		// open holds the count at one while the task runs.
		try (InputStream stream = new URL(STATION + "r248932a/stream").openStream()) {
			stream.read();
			finish(new StreamInfoTask(listener).execute(STATION + "r248932a/stream"));
		}
		assertEquals(1, calls.size());
		TrackInfo2 info = (TrackInfo2) calls.get(0);
		// With one open stream the status page reads 1,1,1,100,1,128, so these five fields come
		// out as 1,1,1,100,128.
		assertEquals(Arrays.asList(1, 1, 1, 100, 128), Arrays.asList(info.currentListeners, info.status,
				info.uniqueListeners, info.maxListeners, info.bitrate));
		assertEquals("Song of r248932a", info.getSongTitle());
	}

	@Test
	public void reportsTheErrorThenAnEmptyStatus() throws Exception {
		// a server whose page at 7.html is a playlist file
		byte[] playlist = Files.readAllBytes(Paths.get("stubs/www/playlists/radio248932.m3u"));
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the playlist bytes with status 200, so the status request returns a
		// playlist instead of a status page.
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, playlist.length);
			exchange.getResponseBody().write(playlist);
			exchange.close();
		});
		other.start();
		String notStatus = "http://localhost:" + other.getAddress().getPort() + "/stream";
		// The finally block stops the extra server even when the assertion fails.
		try {
			assertError(notStatus, -1);
		} finally {
			other.stop(0);
		}
		assertError(STATION + "playlists/radio248932.m3u", -3);
		assertError("http://localhost:1/stream", -2);
	}

	@Test
	public void readsTheTagsOfABundledAndARemoteTrack() throws Exception {
		// The three tasks run one after another, so their callbacks land at indexes 0, 1 and 2.
		finish(new AssetInfoTask(callback).execute(Host.app().getAssets()
				.openFd("Radio248932/radio_playlist_886536_340820_248932/bundled.mp3")));
		finish(new ShoutcastInfoTask(callback).execute(STATION + "files/song1.mp3"));
		// The station server answers 404 for nothing.mp3, and the callback then receives null.
		finish(new ShoutcastInfoTask(callback).execute(STATION + "files/nothing.mp3"));
		assertEquals(3, calls.size());
		assertTags("Bundled song|Placeholder Artist|Bundled Album|2023", calls.get(0));
		assertTags("Song 1|Placeholder Artist|Placeholder Album|2024", calls.get(1));
		assertNull(calls.get(2));
	}

	@Test
	public void aCancelledTaskCallsNothingBack() {
		AsyncTask<?, ?, ?> task = new StreamInfoTask(listener).execute(STATION + "r248932a/stream");
		// The task is cancelled right after execute. finish still returns because a cancelled
		// AsyncTask also reaches FINISHED.
		task.cancel(true);
		finish(task);
		assertEquals(0, calls.size());
	}

	private void assertError(String url, int code) {
		// Clearing first lets one test check several URLs, each expecting exactly two callbacks:
		// its error, then the empty result.
		calls.clear();
		finish(new StreamInfoTask(listener).execute(url));
		assertEquals(2, calls.size());
		assertEquals(url + " " + code, calls.get(0));
		// assertSame requires the very instance TrackInfo2.empty() returns, not just an equal one.
		assertSame(TrackInfo2.empty(), calls.get(1));
	}

	private static void assertTags(String expected, Object info) {
		TrackInfo tags = (TrackInfo) info;
		assertEquals(expected, tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year);
	}

	private static void finish(AsyncTask<?, ?, ?> task) {
		// The test fails here if Host.await returns false.
		assertTrue(Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
	}
}
