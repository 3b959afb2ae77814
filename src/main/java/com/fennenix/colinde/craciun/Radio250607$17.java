package com.fennenix.colinde.craciun;

final class Radio250607$17 implements Runnable {
	final Radio250607 radio;
	final AudioItem item;

	Radio250607$17(Radio250607 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        // Shows dialog 2 with only the item's own title and description; every lookup field is
        // blanked.
        radio.removeDialog(3);
        Radio250607.access$5200(radio);
        Radio250607.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250607.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
