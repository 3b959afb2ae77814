/*
 * A stand-in for the radio stations' servers (outside code that cannot be had here). A small HTTP
 * server on 127.0.0.1 that serves each station's live stream (endless silent MP3 frames), its
 * SHOUTcast v1 status page (/<station>/7.html), and the remote playlists and files under stubs/www/.
 * The station table is stubs/www/stations.txt; listener counts come from the open stream connections.
 */
package stationserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {
	public static final int DEFAULT_PORT = 18086;
	private static final String PING = "/ping", PONG = "StationServer";
	/** MPEG-1 Layer III bitrates (kbps) by header index. */
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int FRAMES_PER_WRITE = 4;
	private static final long FRAME_MICROS = 1152L * 1000000 / 44100;

	private static StationServer running;

	private final int port;
	private final HttpServer http; // null when another class loader's copy of this class serves the port
	private final ExecutorService pool;
	private final File www;
	private final Map<String, Station> stations;
	private volatile boolean stopped;

	private StationServer(int port, HttpServer http, ExecutorService pool, File www, Map<String, Station> stations) {
		this.port = port;
		this.http = http;
		this.pool = pool;
		this.www = www;
		this.stations = stations;
	}

	/** Starts the server once per JVM; later calls return the running one. */
	public static synchronized StationServer start() {
		if (running != null) {
			// a server borrowed from another class loader or process may have gone since: serve anew
			if (running.http != null || answers(running.port)) {
				return running;
			}
			running = null;
		}
		int port = Integer.getInteger("station.port", DEFAULT_PORT);
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			// Robolectric may load this class again in another class loader: reuse that one's server
			if (!answers(port)) {
				throw new IllegalStateException("port " + port + " is taken by something else", e);
			}
			return running = new StationServer(port, null, null, null, Collections.<String, Station>emptyMap());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		File www = findWww();
		Map<String, Station> stations;
		try {
			stations = load(new File(www, "stations.txt"));
		} catch (IOException e) {
			http.stop(0);
			throw new UncheckedIOException(e);
		}
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station-server");
			t.setDaemon(true);
			return t;
		});
		StationServer s = new StationServer(port, http, pool, www, stations);
		http.createContext("/", s::handle);
		http.setExecutor(pool);
		// the dispatcher thread inherits daemon status from the thread that starts it: never keep the JVM up
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return running = s;
	}

	/** Stops the server if this class loader started it, and forgets it either way. */
	public static synchronized void stop() {
		StationServer s = running;
		running = null;
		if (s != null && s.http != null) {
			s.stopped = true;
			s.http.stop(0);
			s.pool.shutdownNow();
		}
	}

	public int port() {
		return port;
	}

	public String baseUrl() {
		return "http://localhost:" + port;
	}

	private static final class Station {
		final String name, song;
		final int bitrate, maxListeners;
		final boolean online;
		final Map<String, Integer> clients = new HashMap<>(); // address -> its open streams
		int current, peak;

		Station(String name, int bitrate, int maxListeners, boolean online, String song) {
			this.name = name;
			this.bitrate = bitrate;
			this.maxListeners = maxListeners;
			this.online = online;
			this.song = song;
		}

		synchronized void join(String client) {
			peak = Math.max(peak, ++current);
			clients.merge(client, 1, Integer::sum);
		}

		synchronized void leave(String client) {
			current--;
			clients.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
		}

		synchronized String status() {
			return "<html><body>" + current + "," + (online ? 1 : 0) + "," + peak + "," + maxListeners + ","
					+ clients.size() + "," + bitrate + "," + song + "</body></html>";
		}
	}

	private static Map<String, Station> load(File file) throws IOException {
		Map<String, Station> stations = new LinkedHashMap<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", 5);
			if (f.length != 5) {
				throw new IOException(file + ": want name|bitrate|maxListeners|online|song, got: " + line);
			}
			String name = f[0].trim();
			stations.put(name, new Station(name, Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
					"1".equals(f[3].trim()), f[4].trim()));
		}
		return stations;
	}

	/** stubs/www under the working directory, else under a parent of this class's code source. */
	private static File findWww() {
		File www = new File("stubs/www");
		if (www.isDirectory()) {
			return www.getAbsoluteFile();
		}
		try {
			File dir = new File(StationServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; dir != null; dir = dir.getParentFile()) {
				if (new File(dir, "stubs/www").isDirectory()) {
					return new File(dir, "stubs/www");
				}
			}
		} catch (Exception e) {
			// no code source (some class loaders give none): fall through
		}
		throw new IllegalStateException("stubs/www not found from " + new File("").getAbsolutePath());
	}

	private static boolean answers(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + PING).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				return c.getResponseCode() == 200 && PONG.equals(in.readLine());
			}
		} catch (IOException e) {
			return false;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String[] p = path.split("/"); // "/a/b" -> "", "a", "b"
			Station station = p.length == 3 ? stations.get(p[1]) : null;
			if (!method.equals("GET") && !method.equals("HEAD")) {
				send(ex, 405, "text/plain", "GET only");
			} else if (path.equals(PING)) {
				send(ex, 200, "text/plain", PONG);
			} else if (p.length == 3 && (p[1].equals("playlists") || p[1].equals("files"))) {
				file(ex, p[1], p[2]);
			} else if (station != null && p[2].equals("stream")) {
				stream(ex, station);
			} else if (station != null && p[2].equals("7.html")) {
				send(ex, 200, "text/html", station.status());
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	private void file(HttpExchange ex, String dir, String name) throws IOException {
		File f = new File(new File(www, dir), name);
		// one plain name: no listings, no "..", no sub-paths
		if (!name.matches("[A-Za-z0-9_][A-Za-z0-9._-]*") || !f.isFile() || dir.equals("playlists") && !name.endsWith(".m3u")) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type(name));
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, f.length()); // sets Content-Length
			Files.copy(f.toPath(), ex.getResponseBody());
		}
	}

	private static String type(String name) {
		switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
		case "mp3":
			return "audio/mpeg";
		case "m3u":
			return "audio/x-mpegurl";
		case "pls":
			return "audio/x-scpls";
		case "ogg":
			return "audio/ogg";
		case "m4a":
			return "audio/mp4";
		case "wav":
			return "audio/wav";
		case "txt":
			return "text/plain; charset=utf-8";
		default:
			return "application/octet-stream";
		}
	}

	private void stream(HttpExchange ex, Station station) throws IOException {
		if (!station.online) {
			send(ex, 404, "text/plain", "station is off the air");
			return;
		}
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", "audio/mpeg");
		h.set("icy-name", station.name);
		h.set("icy-br", String.valueOf(station.bitrate));
		h.set("Cache-Control", "no-cache");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		String client = ex.getRemoteAddress().getAddress().getHostAddress();
		station.join(client);
		try {
			// A SHOUTcast server sends icy-metaint and puts song titles in the stream when the
			// request has Icy-MetaData: 1; this stub ignores that header and sends only audio
			// frames.
			ex.sendResponseHeaders(200, 0); // no length: until the client goes
			OutputStream out = ex.getResponseBody();
			byte[] frames = silence(station.bitrate, FRAMES_PER_WRITE);
			// paced by sleeping: Robolectric fakes System.nanoTime in the classes it loads
			for (int i = 0; !stopped; i++) {
				out.write(frames);
				out.flush();
				if (i >= 2) { // a short head start, then in real time
					Thread.sleep(FRAME_MICROS * FRAMES_PER_WRITE / 1000);
				}
			}
		} catch (IOException e) {
			// the listener went away
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			station.leave(client);
		}
	}

	/** Silent MPEG-1 Layer III frames, 44.1 kHz stereo, at the Layer III bitrate nearest kbps. */
	static byte[] silence(int kbps, int count) {
		int index = 1;
		for (int i = 2; i < BITRATES.length; i++) {
			if (Math.abs(BITRATES[i] - kbps) < Math.abs(BITRATES[index] - kbps)) {
				index = i;
			}
		}
		int size = 144000 * BITRATES[index] / 44100; // no padding
		byte[] b = new byte[size * count]; // all-zero side info: no audio data, i.e. silence
		for (int i = 0; i < b.length; i += size) {
			b[i] = (byte) 0xFF; // sync
			b[i + 1] = (byte) 0xFB; // sync, MPEG-1, Layer III, no CRC
			b[i + 2] = (byte) (index << 4); // bitrate, 44.1 kHz, no padding
		}
		return b;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, bytes.length);
			ex.getResponseBody().write(bytes);
		}
	}
}
