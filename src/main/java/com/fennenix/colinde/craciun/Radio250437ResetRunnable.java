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
		Radio250437.clearTrackDialog(outer);
		// The state is saved before the fields are reset and trackInfoShowing is set, so the saved
		// copy holds the values from before this run.
		Radio250437.saveTrackInfoState(outer);
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	Radio250437.updateTrackInfoFields(outer);
        outer.trackInfoShowing = true;
        // Show the track info dialog
        outer.showDialog(2);
	}
}
