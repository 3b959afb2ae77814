/*
 * Fills the owner's track-info fields when the lookup for one AudioItem completes, then replaces
 * dialog 3 with dialog 2. Title and description come from the item, while artist, album and year
 * come from the TrackInfo, or are set to empty strings when it is null, so values from an earlier
 * track are overwritten.
 */
package com.fennenix.colinde.craciun;

final class Radio250445TrackInfoCallback implements TrackInfoCallback {
    final Radio250445 outer;
    final AudioItem item;

    Radio250445TrackInfoCallback(Radio250445 _this, AudioItem audioItem) {
        outer = _this;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        // Clearing pendingTask here and pendingItem below marks the lookup as finished.
        outer.pendingTask = null;

        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        // The scroll position goes back to the top for the new content.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
