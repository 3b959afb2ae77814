/*
 * Tests Playlist and its two helpers. PlaylistExpander builds a list from parallel arrays of URIs,
 * titles, descriptions and types, and replaces each remote playlist entry with the tracks it
 * fetches; PlaylistLoader writes a list to a JSON file and reads it back. A local HttpServer
 * answers every path with the same two-entry M3U body and records each path it is asked for, so
 * tests can count fetches and can cancel the expander in the middle of one. The last tests cover
 * how the current index moves under the repeat and shuffle modes.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennenix.colinde.craciun.Playlist.AdvanceMode;
import com.fennenix.colinde.craciun.Playlist.PlaylistExpander;
import com.fennenix.colinde.craciun.Playlist.PlaylistLoader;
import com.fennenix.colinde.craciun.Playlist.RepeatMode;
import com.fennenix.colinde.craciun.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The expander stores this one value as both the playlist's id and its folder.
	 */
	private static final String PATH = "Radio248932/radio_playlist_886536_340820_248932";

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The server thread appends to this list while the test thread reads it, hence a copy-on-write
	 * list.
	 */
	private final List<String> requested = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String base;
	/**
	 * This is volatile because the server's handler thread reads the expander that the test thread
	 * assigns.
	 */
	private volatile PlaylistExpander expander;

	@Before
	public void serveThePlaylists() throws IOException {
		// Port 0 lets the system pick a free port; base reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			if (path.equals("/first.m3u")) {
				// Cancelling while the first playlist is being served makes the cancel land
				// between the first fetch and the second.
				expander.cancel();
			}
			// The body is one live entry with duration -1 and one file entry whose relative path
			// is resolved against the playlist's URL.
			reply(exchange, "#EXTM3U\n#EXTINF:-1,Stream A\nhttp://localhost:18086/a/stream\n"
					+ "#EXTINF:215,Song B\nfiles/b.mp3\n");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	@Test
	public void aSavedPlaylistLoadsBackAsItWas() throws Exception {
		long before = System.currentTimeMillis();
		PlaylistExpander tracks = new PlaylistExpander(ctx);
		tracks.path = PATH;
		tracks.addTracks(ctx, R.array.Radio248932_track_files, R.array.Radio248932_track_titles,
				R.array.Radio248932_track_descriptions, R.array.Radio248932_track_types);
		tracks.shuffleMode = ShuffleMode.SHUFFLE;
		tracks.repeatMode = RepeatMode.ALL_TRACKS;
		tracks.ownerClassName = "com.fennenix.colinde.craciun.Radio248932";
		Playlist playlist = tracks.build();
		// The current index is saved with the list and must come back as 2.
		playlist.setCurrentIndex(2);
		new PlaylistLoader(playlist).save(ctx, "saved.json");

		PlaylistLoader loader = new PlaylistLoader();
		loader.load(ctx, "saved.json");
		long built = loader.timestamp;
		// The timestamp is taken when the list is built, so it must fall between before and now.
		assertTrue(built >= before && built <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(ctx);
		assertEquals(PATH, loaded.id);
		assertEquals(PATH, loaded.folder);
		assertEquals("com.fennenix.colinde.craciun.Radio248932", loaded.ownerClassName);
		assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(4, loaded.size());
		for (int i = 0; i < 4; i++) {
			assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
			assertEquals(playlist.getItem(i).description, loaded.getItem(i).description);
		}
		assertEquals(AudioItem.Type.LIVE, loaded.getItem(0).type);
		assertEquals(AudioItem.Type.PLAYLIST, loaded.getItem(1).type);
		// The bundled track keeps its bare file name as URI through a save and a load.
		assertEquals("bundled.mp3", loaded.getItem(3).uri);

		// saving again keeps the time the list was built, so it still grows stale
		Thread.sleep(5);
		// The list is saved from the loaded copy, whose timestamp is the one built earlier.
		new PlaylistLoader(loaded).save(ctx, "saved.json");
		loader = new PlaylistLoader();
		loader.load(ctx, "saved.json");
		assertEquals(built, loader.timestamp);
	}

	@Test(expected = FileNotFoundException.class)
	public void loadingAMissingFileThrowsFileNotFound() throws IOException {
		new PlaylistLoader().load(ctx, "missing.json");
	}

	@Test
	public void expandingReplacesTheLivePlaylistAndDropsTheDeadOne() {
		expander = new PlaylistExpander("station", PATH);
		// The four inputs are a live stream kept as is, a playlist on a refused port that is
		// dropped, a playlist replaced by its two entries, and a remote file that is kept, so the
		// size is 1 + 0 + 2 + 1 = 4.
		Playlist playlist = expander.expand(
				new String[] {"http://localhost:18086/r/stream", "http://localhost:1/dead.m3u",
						base + "playlists/live.m3u", "http://localhost:18086/files/song1.mp3"},
				new String[] {"Station 1", "Dead", "More stations", "Song 1"},
				new String[] {"Live", "Gone", "Listed", "Remote"},
				new String[] {"live", "playlist", "playlist", "file"}).build();
		assertEquals("station", playlist.id);
		assertEquals(PATH, playlist.folder);
		assertEquals(4, playlist.size());
		assertEquals("http://localhost:18086/r/stream", playlist.getUri(0));
		assertEquals("http://localhost:18086/a/stream", playlist.getUri(1));
		assertEquals("Stream A", playlist.getItem(1).title);
		assertEquals(AudioItem.Type.LIVE, playlist.getItem(1).type);
		// The relative files/b.mp3 is resolved against base + "playlists/live.m3u", which gives
		// base + "playlists/files/b.mp3".
		assertEquals(base + "playlists/files/b.mp3", playlist.getUri(2));
		assertEquals(AudioItem.Type.FILE, playlist.getItem(2).type);
		assertEquals("http://localhost:18086/files/song1.mp3", playlist.getUri(3));
	}

	@Test
	public void aCancelStopsTheExpansion() {
		expander = new PlaylistExpander("station", PATH);
		String[] two = {"", ""};
		// The handler cancels during the first request, so build returns null and the second
		// playlist is never asked for.
		Playlist playlist = expander.expand(new String[] {base + "first.m3u", base + "second.m3u"}, two, two,
				new String[] {"playlist", "playlist"}).build();
		assertNull(playlist);
		assertTrue(expander.isCancelled());
		assertEquals(1, requested.size());
	}

	@Test
	public void theEndOfTheListFollowsTheRepeatMode() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// At the last index with repeat off, an automatic advance fails and stays put, while a
		// manual one wraps to 0.
		assertFalse(playlist.advance(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(2);
		// ONE_TRACK makes an automatic advance repeat index 2 and report true; a manual advance
		// still moves on.
		assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// previous wraps from 0 to the last index, 2, and then steps down to 1.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePicksAnotherTrack() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		// Over twenty advances among three tracks, shuffle must never repeat the current index and
		// must never leave the valid range.
		for (int i = 0; i < 20; i++) {
			int current = playlist.getCurrentIndex();
			assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
			assertNotEquals(current, playlist.getCurrentIndex());
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
		}
	}

	@Test
	public void onlyARemotePlaylistMakesTheArraysExpandable() {
		assertTrue(Playlist.isExpandable(ctx, R.array.Radio248932_track_types, R.array.Radio248932_track_files));
		// A platform array used as both the types and the files gives false.
		assertFalse(Playlist.isExpandable(ctx, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
	}

	private static Playlist threeTracks() {
		String[] three = {"a", "b", "c"};
		// All three entries are typed file, so each one is kept as a single track.
		return new PlaylistExpander("station", PATH).expand(three, three, three,
				new String[] {"file", "file", "file"}).build();
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		// Closing the response body after the headers, whose length matches the bytes, ends the
		// exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
