package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275062ErrorTask implements Runnable {
    final Audio275062 this$0;

    Audio275062ErrorTask(final Audio275062 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The progress dialog is removed first so the message is visible.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
