/*
 * Resets the radio's track info fields using only the audio item and then displays dialog 2 after
 * dismissing dialog 3. The title and description come from the item, artist, album, year and
 * Shoutcast text are blanked, and the scroll position returns to the top.
 */
package com.fennenix.colinde.craciun;

final class Radio250443ResetRunnable implements Runnable {
    final Radio250443 radio;
    final AudioItem item;

    Radio250443ResetRunnable(Radio250443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
        radio.activeTrackTask = null;

        // Unlike the callback in Radio250443TrackInfoCallback, this clears the pending track
        // before filling in the fields.
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        // The flag is set before showDialog so that the radio records the track info dialog as
        // showing.
        radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
