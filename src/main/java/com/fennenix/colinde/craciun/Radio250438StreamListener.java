/*
 * Passes the outcome of a stream-info lookup for one track back to Radio250438: a result goes to
 * showTrackInfo, and some errors keep the raw result text.
 */
package com.fennenix.colinde.craciun;

final class Radio250438StreamListener implements StreamInfoTask.ResultListener {
    final Radio250438 radio;
    final AudioItem track;
    
    Radio250438StreamListener(Radio250438 radio, AudioItem track)
    {
        this.radio=radio;
        this.track=track;
    }
    
    @Override
    public final void onResult(TrackInfo2 info)
    {
        radio.showTrackInfo(track, info);
    }
    
    @Override
    public final void onError(String result, int error)
    {
        // Only error codes -3 and -1 store the result text in lastBad7Html; all other codes are
        // ignored.
        if (error == -3 || error == -1)
            radio.lastBad7Html = result;
    }
}
