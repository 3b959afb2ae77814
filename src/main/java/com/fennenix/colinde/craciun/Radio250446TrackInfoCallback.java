/*
 * Callback that fills the owner's track-info fields from the item and the received TrackInfo, then
 * prepares the track-info dialog and shows dialog 2 after removing dialog 3.
 */
package com.fennenix.colinde.craciun;

final class Radio250446TrackInfoCallback implements TrackInfoCallback
{
    final Radio250446 owner;
    final AudioItem item;
    
    Radio250446TrackInfoCallback(Radio250446 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Prepared only after every field is set and the views are updated, then shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
