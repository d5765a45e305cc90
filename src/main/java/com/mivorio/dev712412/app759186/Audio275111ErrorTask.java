package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275111ErrorTask implements Runnable {

    final Audio275111 outer;

    Audio275111ErrorTask(Audio275111 audio275111) {
        super();
        outer = audio275111;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
