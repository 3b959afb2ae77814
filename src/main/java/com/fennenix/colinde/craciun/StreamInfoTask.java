package com.fennenix.colinde.craciun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the live status of a stream from its SHOUTcast server's status page, 7.html next to the
 * stream URL. The page's body holds seven comma-separated values: current listeners, stream
 * status, peak, max and unique listeners, bitrate and the song title, which may itself hold commas.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {

	/**
	 * Gets the result on the UI thread. On a failure onError comes first with the URL given to
	 * execute and one of the codes below, then onResult with TrackInfo2.empty().
	 */
	interface ResultListener {

		void onResult(TrackInfo2 info);

		void onError(String url, int errorCode);
	}

	/** The page is not a status page. */
	private static final int NOT_STATUS_PAGE = -1;
	/** The network failed or timed out; the same URL may work later. */
	private static final int NETWORK_ERROR = -2;
	/** The server answered with an HTTP error: it has no status page. */
	private static final int HTTP_ERROR = -3;

	// Some servers send the status page only to browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
	private static final int TIMEOUT_MILLIS = 5000;

	private final ResultListener listener;
	/**
	 * url and error are set in doInBackground and read in onPostExecute. error stays 0 on success.
	 */
	private String url;
	private int error;

	StreamInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Any final status other than 200 is HTTP_ERROR.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = HTTP_ERROR;
				return TrackInfo2.empty();
			}
			// The body is decoded as UTF-8 whatever charset the server names.
			TrackInfo2 info = parse(read(connection.getInputStream()));
			if (info == null) {
				error = NOT_STATUS_PAGE;
				return TrackInfo2.empty();
			}
			return info;
		} catch (IOException e) {
			error = NETWORK_ERROR;
			return TrackInfo2.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onResult(info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	// The status in the page's body, or null when the page is not a status page.
	private static TrackInfo2 parse(String page) {
		// The tags are matched exactly: "<BODY>" or "<body class=...>" makes the page count as no
		// status page.
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>", start);
		if (start == -1 || end == -1) {
			return null;
		}
		// The limit of 7 keeps commas in the title: "3,1,5,100,4,128,A, B" gives the title "A, B".
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		if (values.length != 7) {
			return null;
		}
		try {
			// The numbers are trimmed, but the title is kept as sent, spaces included. A number
			// outside int range also counts as NOT_STATUS_PAGE.
			return new TrackInfo2(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
