package com.fennenix.colinde.craciun;

final class Radio250440$17
    implements Runnable
{
	final Radio250440 radio;
	final AudioItem item;

    Radio250440$17(Radio250440 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // The fallback when no track info is available: the same dialog is shown with only the
        // item's title and description.
        radio.removeDialog(3);
        Radio250440.access$5200(radio);
        Radio250440.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250440.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
