package com.fennenix.colinde.craciun;

/**
 * Shows dialog 2 with only the item's title and description, leaving the looked-up fields empty.
 */
final class Radio250442RefreshRunnable
	implements Runnable
{
    final Radio250442 radio;
    final AudioItem item;

    Radio250442RefreshRunnable(Radio250442 radio, AudioItem item)
    {
	this.radio = radio;
	this.item = item;
    }
    
    @Override
    public final void run()
    {
	radio.removeDialog(3);
	radio.clearTrackInfo();
	// The dialog is prepared before the fields are set here, unlike in
	// Radio250442TrackInfoCallback, where it is prepared after the views are refreshed.
	radio.prepareTrackInfoDialog();
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.refreshTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
    }
}
