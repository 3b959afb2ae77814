/*
 * Fills the outer Radio250436's track-info fields from a TrackInfo result and the stored item,
 * clears the pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250436TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio250436 outer;
  final AudioItem item;

  Radio250436TrackInfoCallback(Radio250436 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null info still shows the dialog. Artist, album and year are set to empty strings, so
    // values from an earlier track are not kept.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingTrackInfoItem = null;
    this.outer.showDialog(2);
  }
}
