/*
 * Passes a StreamInfoTask outcome for one AudioItem to Radio250444: a result goes to
 * showTrackInfo, and error codes -1 and -3 keep the input as lastBadHtml.
 */
package com.fennenix.colinde.craciun;

final class TrackResultListener implements StreamInfoTask.ResultListener {
	final AudioItem item;

	final Radio250444 radio;

	TrackResultListener(Radio250444 r, AudioItem trk) {
		super();
		this.radio = r;
		this.item = trk;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String input, int result) {
		// Code -1 falls through into the -3 case, and every other code has no effect.
		switch (result) {
			case -1: {
				// Falls through to -3.
			}
			case -3: {
				this.radio.lastBadHtml = input;
			}
			default: {
				// Other codes are ignored.
			}
		}
	}
}
