/*
 * Runnable that shows the track-info dialog for one item using only its title and description: it
 * removes dialog 3, clears and prepares the owner's track-info state, blanks the other fields and
 * shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250446ResetRunnable implements Runnable
{
    final Radio250446 owner;
    final AudioItem item;
    
    Radio250446ResetRunnable(Radio250446 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Here prepareTrackInfoDialog runs before the fields are set, which is the opposite order
        // from Radio250446TrackInfoCallback.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        // Title and description come from the item; artist, album, year and shoutcast are emptied.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
