package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275107ErrorTask implements Runnable
{

  final Audio275107 owner;

  Audio275107ErrorTask(Audio275107 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first, so it does not stay open.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
