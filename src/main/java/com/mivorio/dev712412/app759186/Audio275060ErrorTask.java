/*
 * Runnable bound to one Audio275060 activity that, when run, tells the user that track info could
 * not be fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275060ErrorTask implements Runnable {
        /**
         * The activity owns the dialog and is also the Context for the toast.
         */
        final Audio275060 audio;

        Audio275060ErrorTask(Audio275060 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Dismisses dialog 3 and shows a long toast.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
