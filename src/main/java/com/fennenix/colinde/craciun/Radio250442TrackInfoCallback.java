/*
 * Receives the track info lookup result for one audio item. It removes dialog 3 and clears the
 * activity's task and pending item, then copies title and description from the item and artist,
 * album and year from the result, blank when the result is null, and opens dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250442TrackInfoCallback
	implements TrackInfoCallback
{
    final Radio250442 radio;
    final AudioItem item;
    
    Radio250442TrackInfoCallback(Radio250442 radio, AudioItem item)
    {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	radio.removeDialog(3);
	radio.trackInfoTask = null;
	radio.trackInfoTitle = item.title;
	if (trackInfo != null)
	{
	    radio.trackInfoArtist = trackInfo.artist;
	    radio.trackInfoAlbum = trackInfo.album;
	    radio.trackInfoYear = trackInfo.year;
	}
	else
	{
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.trackInfoScrollY = 0;
	radio.showingTrackInfo = true;
	radio.pendingAudioItem = null;
	radio.showDialog(2);
    }
}
