/*
 * Removes the owner's progress dialog 3, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.fenvivo.kompilasilaguregeska;

import android.widget.Toast;

final class Audio273133ToastTask
  implements Runnable
{
  final Audio273133 owner;

  Audio273133ToastTask(Audio273133 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
