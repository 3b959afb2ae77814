package com.fennenix.colinde.craciun;

/**
 * Shows the track info that was fetched and keeps the stream's URL for the two error codes handled
 * below.
 */
final class Radio250442ResultListener
	implements StreamInfoTask.ResultListener
{
    final Radio250442 radio;
    final AudioItem item;

    Radio250442ResultListener(Radio250442 radio, AudioItem item)
    {
	this.radio = radio;
	this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 result)
    {
	radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int error)
    {
	switch (error)
	{
	// For codes -3 and -1 the URL is kept in lastBadHtml; all other codes are ignored.
	case -3:
	case -1:
	    radio.lastBadHtml = response;
	    break;
	}
    }

}
