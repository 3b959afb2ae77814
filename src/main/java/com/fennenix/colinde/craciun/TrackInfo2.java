package com.fennenix.colinde.craciun;

/**
 * The live status of a stream, as its server's SHOUTcast status page (7.html) gives it. Callers
 * compare with empty() by identity: that shared instance means "no status".
 */
final class TrackInfo2 {

	/**
	 * Its values equal those of a server reporting nothing, so only identity tells the two apart.
	 */
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Not 0 while the source is on the air. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * Everything after the sixth comma, commas included.
	 */
	private final String songTitle;

	/** The seven values in the order of the status page. */
	TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song playing now; "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}
