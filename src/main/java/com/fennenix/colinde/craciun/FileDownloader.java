package com.fennenix.colinde.craciun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per start intent into a file, one at a time on a worker thread. The file is
 * written beside its target with ".part" added and renamed when complete. Each step is told by a
 * local broadcast that carries the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.fennenix.colinde.craciun.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.fennenix.colinde.craciun.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.fennenix.colinde.craciun.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.fennenix.colinde.craciun.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.fennenix.colinde.craciun.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fennenix.colinde.craciun.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "com.fennenix.colinde.craciun.extra.TIMESTAMP";
	private static final String EXTRA_ERROR_MESSAGE = "com.fennenix.colinde.craciun.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.fennenix.colinde.craciun.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.fennenix.colinde.craciun.extra.TOTAL_BYTES";
	/** PROGRESS is sent at most this often. */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/** The time of the last cancel request of each uri; it stops the downloads requested before. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is noted here, as it arrives, so that the download running on the worker thread
	 * sees it; queued behind that download it would come too late.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without a timestamp counts from now. It stops every download of that uri
			// requested at or before that time. Entries are never removed.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel does no work here; onStartCommand has already recorded it.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
		File part = new File(target.getPath() + ".part");
		try {
			broadcast(intent, "DOWNLOADING");
			if (download(intent, part)) {
				// The old target goes first, as renameTo need not replace an existing file.
				target.delete();
				if (!part.renameTo(target)) {
					// Thrown into the catch below, so the part file is removed and ERROR is sent.
					throw new IOException("Unable to write " + target);
				}
				broadcast(intent, "DOWNLOADED");
			} else {
				part.delete();
				broadcast(intent, "CANCELLED");
			}
		} catch (IOException e) {
			part.delete();
			// Some IOExceptions carry no message; their toString at least names the class.
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
		}
	}

	/** Copies the response into the file; false when the download was cancelled on the way. */
	private boolean download(Intent intent, File file) throws IOException {
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		// A request without a timestamp counts as 0, so any cancel ever recorded for its uri stops
		// it.
		long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the media type before any parameters is compared, and case matters:
			// "audio/mpeg; charset=x" is checked as "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Not an audio file (" + type + "): " + uri);
			}
			// -1 when the server does not say
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				// The loop ends when read returns -1 at the end of the stream.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					Long cancelTime = cancelTimes.get(uri);
					// Checked after each read of up to 16384 bytes. A cancel older than this
					// request lets it run on.
					if (cancelTime != null && cancelTime >= requestTime) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first buffer always sends PROGRESS. After
					// that, at most one every 500 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
								.putExtra(EXTRA_PROGRESS_BYTES, done)
								.putExtra(EXTRA_TOTAL_BYTES, total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private void broadcast(Intent request, String event) {
		broadcastManager.sendBroadcast(reply(request, event));
	}

	// Every reply carries the request's extras: the uri, the path, the cache file and the autoplay
	// intent.
	private static Intent reply(Intent request, String event) {
		// Receivers match on the prefix plus the event name, e.g. the prefix followed by
		// "DOWNLOADED".
		return new Intent(BROADCAST_PREFIX + event)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request.getExtras());
	}
}
