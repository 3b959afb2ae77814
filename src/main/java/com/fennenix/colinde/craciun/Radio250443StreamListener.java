/*
 * Passes a stream info task's outcome to the radio. A result is shown through showTrackInfo
 * together with the item captured at construction, while an error only stores its HTML for two of
 * the codes.
 */
package com.fennenix.colinde.craciun;

final class Radio250443StreamListener implements StreamInfoTask.ResultListener {
    final Radio250443 radio;
    final AudioItem item;

    Radio250443StreamListener(Radio250443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
        // Only the HTML of errors -3 and -1 is remembered.
		if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
		}
	}
}
