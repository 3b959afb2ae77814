/*
 * Runnable that removes dialog 3 from the outer Radio250437 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250437ToastRunnable implements Runnable {
    final Radio250437 outer;
	Radio250437ToastRunnable(Radio250437 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		// Dismiss the loading dialog
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
