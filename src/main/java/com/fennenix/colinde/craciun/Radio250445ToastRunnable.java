/*
 * Closes dialog 3 on the owning activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250445ToastRunnable implements Runnable {
    final Radio250445 outer;

    Radio250445ToastRunnable(Radio250445 _this) {
        outer = _this;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
