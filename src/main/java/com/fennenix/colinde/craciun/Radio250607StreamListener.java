/*
 * A result from the stream info lookup goes to the radio to display for the item; for errors -3 or
 * -1 the returned HTML is kept.
 */
package com.fennenix.colinde.craciun;

final class Radio250607StreamListener implements StreamInfoTask.ResultListener {
	final Radio250607 radio;
	final AudioItem item;

	Radio250607StreamListener(Radio250607 arg1, AudioItem item) {
        radio = arg1;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlText, int err) {
		if ((err == -3) || (err == -1))
			radio.lastBadHtml = htmlText;
	}
}
