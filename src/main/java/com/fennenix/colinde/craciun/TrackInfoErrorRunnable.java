/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be got,
 * leaving every other owner field unchanged.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio250435 owner;

    TrackInfoErrorRunnable(Radio250435 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
