package com.fennenix.colinde.craciun;

/**
 * Opens dialog 2 for one track with no looked-up details, after clearing the running task and
 * pending track info.
 */
final class Radio250438ResetRunnable implements Runnable {
    final Radio250438 radio;
    final AudioItem track;
    
    Radio250438ResetRunnable(Radio250438 radio, AudioItem track)
    {
        this.radio=radio;
        this.track = track;
    }
    
    @Override
    public final void run()
    {
        // Same steps as the callback in Radio250438TrackInfoCallback, but all info fields are empty
        // and only the title and description come from the track.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfo = null;
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
