/*
 * Passes a stream-info result with the stored item to the outer fetchTrackInfo. On error, it
 * stores the URL in lastBadHtml only for codes -1 and -3.
 */
package com.fennenix.colinde.craciun;

final class Radio250436StreamListener
  implements StreamInfoTask.ResultListener
{
  final Radio250436 outer;
  final AudioItem item;

  Radio250436StreamListener(Radio250436 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    this.outer.fetchTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    switch (errorCode)
    {
    // Any other code, such as -2, returns and leaves lastBadHtml unchanged.
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = url;
  }
}
