package com.fennenix.colinde.craciun;

/**
 * Replaces the track info dialog with the audio item dialog once track details are ready.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Radio250435 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Radio250435 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        owner.removeDialog(3);
        Radio250435.onTrackInfoDialogRemoved(this.owner);
        owner.dialogItemTitle = item.title;
        if (track != null) {
            owner.dialogTrackTitle = track.title;
            owner.dialogTrackArtist = track.artist;
            owner.dialogTrackAlbum = track.album;
        } else {
            // A null track yields empty strings, so the dialog fields are never null.
            owner.dialogTrackTitle = "";
            owner.dialogTrackArtist = "";
            owner.dialogTrackAlbum = "";
        }
        owner.dialogExtraText = "";
        owner.dialogItemDescription = item.description;
        Radio250435.updateAudioItemDialog(this.owner);
        owner.audioItemDialogRequested = true;
        Radio250435.prepareAudioItemDialog(this.owner);
        owner.showDialog(2);
    }

}
