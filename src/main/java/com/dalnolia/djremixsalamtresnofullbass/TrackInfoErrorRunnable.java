/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1607559353_228f0e4c58 owner;
  
  TrackInfoErrorRunnable(Audioplayer_1607559353_228f0e4c58 player)
  {
    this.owner = player;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
