/*
 * Dismisses dialog 3, then shows the unable_to_get_track_info string as a long Toast over the
 * radio.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250443ToastRunnable implements Runnable {
    final Radio250443 radio;

    Radio250443ToastRunnable(Radio250443 radio) {
        this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
