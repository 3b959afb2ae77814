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
	radio.trackInfoTask = null;
	// The pending item is cleared before the fields are set here, unlike in
	// Radio250442TrackInfoCallback, where it is cleared after them.
	radio.pendingAudioItem = null;
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.trackInfoScrollY = 0;
	radio.showingTrackInfo = true;
	radio.showDialog(2);
    }
}
