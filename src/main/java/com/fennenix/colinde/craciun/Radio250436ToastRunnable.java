/*
 * Removes dialog 3 from the outer Radio250436 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.fennenix.colinde.craciun;

import android.widget.Toast;

final class Radio250436ToastRunnable
  implements Runnable
{
  final Radio250436 outer;

  Radio250436ToastRunnable(Radio250436 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
