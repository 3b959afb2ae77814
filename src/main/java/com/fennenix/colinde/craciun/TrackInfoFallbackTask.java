/*
 * Shows track info from the AudioItem alone, with the artist, album, year and shoutcast fields
 * emptied, replacing dialog 3 with dialog 2 the way TrackInfoCallback does for a null TrackInfo.
 * The pending task and item are cleared first.
 */
package com.fennenix.colinde.craciun;

final class TrackInfoFallbackTask implements Runnable {
    final Radio250445 outer;
    final AudioItem item;

    TrackInfoFallbackTask(Radio250445 _this, AudioItem audioItem) {
        outer = _this;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.pendingTask = null;
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
