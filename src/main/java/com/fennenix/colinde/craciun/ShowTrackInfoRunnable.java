/*
 * Shows the owner's track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast left empty, then a long toast naming the item's uri whose
 * metadata could not be loaded.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio250435 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio250435 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, the reverse of
        // TrackInfoDialogCallback.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Every field is written before showDialog(2) is called, and the toast is shown after it.
        owner.showDialog(2);
        Toast.makeText(owner, owner.getString(R.string.could_not_load_metadata_from_file, item.uri), Toast.LENGTH_LONG).show();
    }

}
