/*
 * Runs for the Radio250442 activity to remove dialog 3 and show a long toast saying track info
 * could not be fetched.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250442ErrorRunnable implements Runnable
{
    final Radio250442 radio;

    Radio250442ErrorRunnable(Radio250442 radio)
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
