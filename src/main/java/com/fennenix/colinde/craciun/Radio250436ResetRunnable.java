/*
 * Clears the outer Radio250436's track info to the item's title and description, with artist,
 * album, year and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.fennenix.colinde.craciun;

final class Radio250436ResetRunnable
  implements Runnable
{
  final Radio250436 outer;
  final AudioItem item;

  Radio250436ResetRunnable(Radio250436 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The scroll position goes back to 0 and showingTrackInfo is set before showDialog(2) is
    // called.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
