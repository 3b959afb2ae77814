/*
 * Resets the radio's track-info state to just the item's title and description, then removes
 * dialog 3 and shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250607ResetRunnable implements Runnable {
	final Radio250607 radio;
	final AudioItem item;

	Radio250607ResetRunnable(Radio250607 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier lookup are not
        // shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
