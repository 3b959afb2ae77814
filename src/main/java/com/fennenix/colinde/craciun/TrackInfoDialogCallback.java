/*
 * Takes fetched track info and copies it into the owner's track-info fields, then shows dialog 2
 * after removing dialog 3 and clearing trackInfoTask.
 */
package com.fennenix.colinde.craciun;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Radio250435 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Radio250435 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null track still opens the dialog, with artist, album and year set to empty strings
        // instead.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared only after all the fields are filled.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

}
