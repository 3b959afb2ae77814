package com.fennenix.colinde.craciun;

/**
 * Fallback that opens the track info dialog with only the item's own title and description.
 */
final class Radio250443$17 implements Runnable {
    final Radio250443 radio;
    final AudioItem item;

    Radio250443$17(Radio250443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
        Radio250443.clearTrackInfo(radio);

        // Unlike the callback in Radio250443$16, this prepares the dialog before filling in the
        // fields.
        Radio250443.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250443.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
