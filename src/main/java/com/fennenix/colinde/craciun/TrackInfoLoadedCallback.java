/*
 * Takes a TrackInfo result and fills the Radio250444 track-info fields from it and from the
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;

	final Radio250444 radio;

	TrackInfoLoadedCallback(Radio250444 r, AudioItem trk) {
		super();
		this.radio = r;
		this.item = trk;
	}

	@Override
	public void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = this.item.title;

		// A null result sets artist, album and year to empty strings rather than null.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
