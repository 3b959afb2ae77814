package com.fennenix.colinde.craciun;

final class Radio250438$15 implements StreamInfoTask.ResultListener {
    final Radio250438 radio;
    final AudioItem track;
    
    Radio250438$15(Radio250438 radio, AudioItem track)
    {
        this.radio=radio;
        this.track=track;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo2 info)
    {
        Radio250438.access$3100(radio, track, info);
    }
    
    @Override
    public final void onDownloadResult(String result, int error)
    {
        // Only results with error codes -3 or -1 are kept in lastBad7Html; other results are
        // dropped.
        if (error == -3 || error == -1)
            radio.lastBad7Html = result;
    }
}
