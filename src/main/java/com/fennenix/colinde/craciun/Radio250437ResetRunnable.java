/*
 * Runnable that clears the pending track-info request on the outer Radio250437 and fills its
 * track-info fields from the audio item alone. It blanks artist, album, year and shoutcast, resets
 * the scroll, and shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250437ResetRunnable implements Runnable {
    final Radio250437 outer;
    final AudioItem item;
	Radio250437ResetRunnable(Radio250437 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		// Dismiss the loading dialog
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        // Show the track info dialog
        outer.showDialog(2);
	}
}
