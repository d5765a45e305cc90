package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275068ErrorTask implements Runnable {
    final /* synthetic */ Audio275068 this$0;

    Audio275068ErrorTask(Audio275068 audio275068) {
        this.this$0 = audio275068;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
