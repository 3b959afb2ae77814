/*
 * Ends a track-info lookup by clearing the pending task, copying the item's title and description
 * plus any artist, album and year into the radio, and swapping dialog 3 for dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250607TrackInfoCallback implements TrackInfoCallback {
	final Radio250607 radio;
	final AudioItem item;

	Radio250607TrackInfoCallback(Radio250607 arg1, AudioItem item) {
        radio = arg1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
	}
}
