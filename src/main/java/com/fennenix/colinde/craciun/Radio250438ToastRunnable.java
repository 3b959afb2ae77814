/*
 * Closes dialog 3 on Radio250438 and shows a long toast with the unable_to_get_track_info string,
 * leaving every track-info field unchanged.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250438ToastRunnable implements Runnable {
    final Radio250438 radio;
    
    Radio250438ToastRunnable(Radio250438 radio)
    {
        this.radio=radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
