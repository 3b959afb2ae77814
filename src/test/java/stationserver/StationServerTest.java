/*
 * Tests the station server over real HTTP: the live stream's headers and first frame, how the
 * status counts change as a stream opens and closes, an off-air station, and the playlist and file
 * routes with their 404 cases.
 */
package stationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StationServerTest {
	/**
	 * start returns the running server when one exists, so later calls give this same instance, as
	 * the first assertion checks.
	 */
	private final StationServer server = StationServer.start();

	@Test
	public void servesStreamsStatusPlaylistsAndFiles() throws Exception {
		assertEquals(server, StationServer.start());
		// A raw socket lets the test read the endless stream's head byte by byte. The 5 s timeout
		// stops a read from blocking forever.
		try (Socket stream = new Socket("127.0.0.1", server.port())) {
			stream.setSoTimeout(5000);
			OutputStream out = stream.getOutputStream();
			out.write("GET /r248932a/stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = stream.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
				head.append((char) c);
			}
			// The text is lowercased so header names match whatever case the server writes.
			String text = head.toString().toLowerCase();
			assertTrue(text, text.startsWith("http/1.1 200") && text.contains("content-type: audio/mpeg")
					&& text.contains("icy-br: 128"));
			assertEquals(0xff, in.read()); // an MPEG frame sync
			assertEquals(0xfb, in.read());
			// The fields are current, online, peak, max, unique clients, bitrate and song; the
			// open socket counts as one listener.
			assertEquals("1,1,1,100,1,128,Song of r248932a", status("r248932a"));
		}
		// The server notices the closed socket only on a later write, so this polls up to 50 times
		// at 100 ms for current to reach 0.
		for (int i = 0; i < 50 && !status("r248932a").startsWith("0,"); i++) {
			Thread.sleep(100);
		}
		// Peak keeps its 1, while current and the client count drop to 0.
		assertEquals("0,1,1,100,0,128,Song of r248932a", status("r248932a"));
		assertEquals("0,0,0,100,0,128,Off the air", status("offair"));
		assertEquals(404, get("/offair/stream").getResponseCode());

		HttpURLConnection playlist = get("/playlists/radio248932.m3u");
		assertEquals("audio/x-mpegurl", playlist.getContentType());
		assertTrue(body(playlist).contains("#EXTINF:-1,Station 2\nhttp://localhost:18086/r248932b/stream\n"));
		HttpURLConnection file = get("/files/song1.mp3");
		assertEquals("audio/mpeg", file.getContentType());
		assertEquals(new File("stubs/www/files/song1.mp3").length(), file.getContentLengthLong());
		assertEquals(file.getContentLengthLong(), body(file).length());
		assertEquals(404, get("/files/nothing.mp3").getResponseCode());
		// Split on "/", this path gives four parts, so it matches no route and gets a 404.
		assertEquals(404, get("/files/../stations.txt").getResponseCode());
	}

	private String status(String station) throws IOException {
		String page = body(get("/" + station + "/7.html"));
		assertTrue(page, page.startsWith("<html><body>") && page.endsWith("</body></html>"));
		// Removes the 12 characters of "<html><body>" and the 14 of "</body></html>".
		return page.substring(12, page.length() - 14);
	}

	private HttpURLConnection get(String path) throws IOException {
		return (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
	}

	private static String body(HttpURLConnection c) throws IOException {
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
		}
		// ISO-8859-1 maps each byte to one character, so the string length equals the byte count
		// checked against Content-Length.
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
