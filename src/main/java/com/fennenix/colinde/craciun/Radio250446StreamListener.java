/*
 * Result listener for a StreamInfoTask that passes stream track info to the owner for display and,
 * for some error codes, records the failing stream URL on the owner.
 */
package com.fennenix.colinde.craciun;

final class Radio250446StreamListener implements StreamInfoTask.ResultListener
{
    final Radio250446 owner;
    final AudioItem item;
    
    Radio250446StreamListener(Radio250446 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String streamUrlStr, int errorCode)
    {
        // Only codes -3 and -1 store the URL in owner.lastBadHtml; other codes are ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastBadHtml = streamUrlStr;
                break;
        }
    }
}
