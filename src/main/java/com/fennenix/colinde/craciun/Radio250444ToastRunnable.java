/*
 * Removes dialog 3 from a Radio250444 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250444ToastRunnable implements Runnable {
	final Radio250444 radio;

	Radio250444ToastRunnable(Radio250444 r) {
		super();
		this.radio = r;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
