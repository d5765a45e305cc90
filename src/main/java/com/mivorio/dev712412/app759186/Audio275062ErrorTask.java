package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275062ErrorTask implements Runnable {
    final Audio275062 owner;

    Audio275062ErrorTask(final Audio275062 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The progress dialog is removed first so the message is visible.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
