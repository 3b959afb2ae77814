package com.fennenix.colinde.craciun;

final class Radio250438$17 implements Runnable {
    final Radio250438 radio;
    final AudioItem track;
    
    Radio250438$17(Radio250438 radio, AudioItem track)
    {
        this.radio=radio;
        this.track = track;
    }
    
    @Override
    public final void run()
    {
        // Same steps as the callback in Radio250438$16, but all info fields are empty and only the
        // title and description come from the track.
        radio.removeDialog(3);
        Radio250438.access$5200(radio);
        Radio250438.access$5400(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio250438.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
