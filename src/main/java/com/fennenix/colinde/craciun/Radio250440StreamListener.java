/*
 * Receives the outcome of a StreamInfoTask for one audio item: a result goes to the activity's
 * showTrackInfo, and an error only matters for codes -1 and -3, which store the string as
 * lastRejectedUrl.
 */
package com.fennenix.colinde.craciun;

final class Radio250440StreamListener
    implements StreamInfoTask.ResultListener
{
    final Radio250440 radio;
    final AudioItem item; 

    Radio250440StreamListener(Radio250440 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -1: 
        case -3: 
            break;

        case -2: 
        case 0:
        default:
            return;
        }
        radio.lastRejectedUrl = s;
    }
}
