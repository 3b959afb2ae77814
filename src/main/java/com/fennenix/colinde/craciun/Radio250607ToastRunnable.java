/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250607ToastRunnable implements Runnable {
	final Radio250607 radio;

	Radio250607ToastRunnable(Radio250607 radio) {
        this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
