package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275090$19 implements Runnable {
    final Audio275090 outer;

    Audio275090$19(final Audio275090 aVoid) {
        this.outer = aVoid;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
