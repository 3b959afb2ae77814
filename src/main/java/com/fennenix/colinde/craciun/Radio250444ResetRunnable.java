/*
 * Fills the track-info fields of a Radio250444 from the AudioItem alone, leaving artist, album,
 * year and Shoutcast text empty, then removes dialog 3 and shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250444ResetRunnable implements Runnable {
	final AudioItem item;

	final Radio250444 radio;

	Radio250444ResetRunnable(Radio250444 r, AudioItem trk) {
		super();
		this.radio = r;
		this.item = trk;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Clears both the task and the pending item before the new dialog opens.
		this.radio.metadataTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
