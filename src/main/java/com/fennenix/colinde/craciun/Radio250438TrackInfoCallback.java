/*
 * Takes the lookup result for one track, copies it into Radio250438's track-info fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250438TrackInfoCallback implements TrackInfoCallback {
    final Radio250438 radio;
    final AudioItem track;
    
    Radio250438TrackInfoCallback(Radio250438 radio, AudioItem track)
    {
        this.radio=radio;
        this.track=track;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = track.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        
        // The scroll position starts again from zero for each track.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // After this callback runs, trackInfoTask and pendingTrackInfo are both null.
        radio.pendingTrackInfo = null;
        radio.showDialog(2);
    }
}
