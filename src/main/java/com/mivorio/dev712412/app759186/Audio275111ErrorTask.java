/*
 * Closes the waiting-for-track-info dialog and shows a long failure toast; the result listener
 * runs it for errors other than empty or bad HTML.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275111ErrorTask implements Runnable {

    final Audio275111 outer;

    Audio275111ErrorTask(Audio275111 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio275111.DIALOG_WAITING_FOR_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
