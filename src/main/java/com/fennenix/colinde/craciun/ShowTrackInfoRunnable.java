package com.fennenix.colinde.craciun;

/**
 * Shows the audio item dialog with blank track fields, used when no track details are available.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio250435 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio250435 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio250435.onTrackInfoDialogRemoved(this.owner);
        // Here the dialog is prepared before its fields are filled, the reverse of
        // TrackInfoDialogCallback.
        Radio250435.prepareAudioItemDialog(this.owner);
        owner.dialogItemTitle = item.title;
        owner.dialogTrackTitle = "";
        owner.dialogTrackArtist = "";
        owner.dialogTrackAlbum = "";
        owner.dialogExtraText = "";
        owner.dialogItemDescription = item.description;
        Radio250435.updateAudioItemDialog(this.owner);
        owner.audioItemDialogRequested = true;
        owner.showDialog(2);
    }

}
