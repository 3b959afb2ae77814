package com.fennenix.colinde.craciun;

final class Radio250437TrackInfoCallback implements TrackInfoCallback {
    	final Radio250437 outer;
    	final AudioItem item;
    	Radio250437TrackInfoCallback(Radio250437 outer, AudioItem item) {
    		this.outer = outer;
    		this.item = item;
    	}
    	@Override
    	public final void onTrackInfo(TrackInfo trackInfo) {
    		// Dismiss the loading dialog
    		outer.removeDialog(3);
    		outer.trackInfoTask = null;
    		// When no track info came back, artist, album and year are set to empty strings
    		// instead of null.
        	outer.trackInfoTitle = item.title;
            if (trackInfo != null) {
            	outer.trackInfoArtist = trackInfo.artist;
            	outer.trackInfoAlbum = trackInfo.album;
            	outer.trackInfoYear = trackInfo.year;
            } else {
            	outer.trackInfoArtist = "";
            	outer.trackInfoAlbum = "";
            	outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
        	outer.trackInfoDescription = item.description;
        	outer.trackInfoScrollY = 0;
            outer.trackInfoShowing = true;
            outer.pendingTrack = null;
            // Show the track info dialog
            outer.showDialog(2);
        }
    }
