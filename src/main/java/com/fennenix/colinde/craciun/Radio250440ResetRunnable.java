/*
 * Fills the activity's track-info fields from the audio item alone, keeping its title and
 * description, blanking artist, album, year and shoutcast text and resetting the scroll to the
 * top, then swaps dialog 3 for dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250440ResetRunnable
    implements Runnable
{
	final Radio250440 radio;
	final AudioItem item;

    Radio250440ResetRunnable(Radio250440 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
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
