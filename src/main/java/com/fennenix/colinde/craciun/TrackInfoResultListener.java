/*
 * Hands a stream-info task's result, together with the stored item, to owner.showTrackInfo.
 */
package com.fennenix.colinde.craciun;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio250435 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio250435 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onResult(TrackInfo2 track) {
        this.owner.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String itemId, int errorStatus) {
		// Only error codes -3 and -1 store the id in lastBadHtml; any other code is ignored.
		switch (errorStatus) {
		case -3:
		case -1:
			this.owner.lastBadHtml = itemId;
			break;
		}
	}

}
