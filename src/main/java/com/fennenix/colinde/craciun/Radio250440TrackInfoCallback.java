/*
 * Receives a TrackInfo for one audio item, copies it into the activity's track-info fields, clears
 * the pending task and item, and swaps dialog 3 for dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250440TrackInfoCallback
    implements TrackInfoCallback
{
	final Radio250440 radio;
	final AudioItem item;
	
    Radio250440TrackInfoCallback(Radio250440 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Falls back to the item's own title when the info is null or its title is null or empty;
        // artist, album and year below are copied as given, even if null.
        radio.trackInfoTitle = trackinfo != null && trackinfo.title != null && trackinfo.title.length() > 0
                ? trackinfo.title : item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
