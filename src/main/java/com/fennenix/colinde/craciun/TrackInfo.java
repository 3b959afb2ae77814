package com.fennenix.colinde.craciun;

/** The tags of an audio file; a tag the file lacks is null. */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;

	/**
	 * readTags never builds one whose four tags are all null.
	 */
	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
