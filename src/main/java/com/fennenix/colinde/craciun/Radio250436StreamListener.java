package com.fennenix.colinde.craciun;

final class Radio250436StreamListener
  implements StreamInfoTask.ResultListener
{
  final Radio250436 outer;
  final AudioItem item;

  Radio250436StreamListener(Radio250436 paramRadio250436, AudioItem paramAudioItem)
  {
    this.outer = paramRadio250436;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    this.outer.fetchTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the string in lastBadHtml. Every other code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = paramString;
  }
}
