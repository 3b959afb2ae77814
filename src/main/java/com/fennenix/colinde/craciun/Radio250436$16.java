package com.fennenix.colinde.craciun;

final class Radio250436$16
  implements TrackInfoCallback
{
  final Radio250436 outer;
  final AudioItem item;

  Radio250436$16(Radio250436 paramRadio250436, AudioItem paramAudioItem)
  {
    this.outer = paramRadio250436;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.outer.removeDialog(3);
    Radio250436.dismissTrackInfoLoading(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // A null result blanks these fields so values from an earlier track are not shown.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The Shoutcast field is always blanked here, whatever the metadata.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio250436.refreshTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    // Here the state is cleared after the fields are refreshed. In the Runnable below it is
    // cleared before.
    Radio250436.clearTrackInfoState(this.outer);
    this.outer.showDialog(2);
  }
}
