package com.fennenix.colinde.craciun;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;

	final Radio250444 radio;

	ShowTrackInfoRunnable(Radio250444 r, AudioItem trk) {
		super();
		this.radio = r;
		this.item = trk;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio250444.access$5200(this.radio);
		Radio250444.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio250444.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
