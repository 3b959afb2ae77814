/*
 * Passes stream-info results for one audio item to the outer Radio250437's showTrackInfo. On error
 * status -3 or -1 it keeps the returned HTML in lastBadHtml. Other errors are ignored.
 */
package com.fennenix.colinde.craciun;

final class Radio250437StreamListener implements StreamInfoTask.ResultListener {
    	final Radio250437 outer;
    	final AudioItem item;
    	Radio250437StreamListener(Radio250437 outer, AudioItem item) {
    		this.outer = outer;
    		this.item = item;
    	}
    	@Override
    	public final void onResult(TrackInfo2 trackInfo) {
    		outer.showTrackInfo(item, trackInfo);
    	}
    	@Override
    	public final void onError(String html, int errorStatus) {
    		if (errorStatus == -3 || errorStatus == -1) {
    			outer.lastBadHtml = html;
    		}
    	}
    }
