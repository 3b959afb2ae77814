/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250440ToastRunnable
    implements Runnable
{
	final Radio250440 radio;

    Radio250440ToastRunnable(Radio250440 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
