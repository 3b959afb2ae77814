/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250446ToastRunnable implements Runnable
{
    final Radio250446 owner;
    
    Radio250446ToastRunnable(Radio250446 owner)
    {this.owner = owner;}
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
