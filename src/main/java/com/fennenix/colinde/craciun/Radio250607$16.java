package com.fennenix.colinde.craciun;

final class Radio250607$16 implements TrackInfoCallback {
	final Radio250607 radio;
	final AudioItem item;

	Radio250607$16(Radio250607 arg1, AudioItem item) {
        radio = arg1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the track info is filled in and dialog 2 is shown.
        radio.removeDialog(3);
        Radio250607.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// With no lookup result, artist, album and year are blanked so nothing from a previous
			// track stays on screen.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        Radio250607.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio250607.access$5400(radio);
        radio.showDialog(2);
	}
}
