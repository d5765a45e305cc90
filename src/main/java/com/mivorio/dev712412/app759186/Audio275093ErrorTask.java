/*
 * Closes the activity's progress dialog, then shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275093ErrorTask implements Runnable {
    /**
     * The activity whose dialog is removed and which serves as the toast's context.
     */
    final Audio275093 audio;

    Audio275093ErrorTask(final Audio275093 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio275093.PROGRESS_DIALOG_ID);
        // Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
