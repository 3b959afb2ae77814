/*
 * Receives StreamInfoTask results for one AudioItem and passes them to the owning Radio250445: a
 * result is shown as track info, and the error HTML is kept only for two specific codes.
 */
package com.fennenix.colinde.craciun;

final class Radio250445StreamListener implements StreamInfoTask.ResultListener {
    final Radio250445 outer;
    final AudioItem item;

    Radio250445StreamListener(Radio250445 _this, AudioItem audioItem) {
        outer = _this;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Any other error code leaves lastBadHtml unchanged.
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
    }
}
