/*
 * Fills the radio's track info fields from a lookup result and the audio item, then dismisses
 * dialog 3 and shows dialog 2. Clearing activeTrackTask and pendingTrack marks the lookup as
 * finished.
 */
package com.fennenix.colinde.craciun;

final class Radio250443TrackInfoCallback implements TrackInfoCallback {
    final Radio250443 radio;
    final AudioItem item;

    Radio250443TrackInfoCallback(Radio250443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
        radio.activeTrackTask = null;

        radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left in these shared fields by an
		// earlier track are not shown with this item.
		if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
		} else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
		}
        // The Shoutcast text is always blanked here because this callback never supplies it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
	}
}
