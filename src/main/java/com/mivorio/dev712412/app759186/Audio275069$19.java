package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275069$19 implements java.lang.Runnable {

    final Audio275069 this$0;

    Audio275069$19(Audio275069 audio275069) {
        this.this$0 = audio275069;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
