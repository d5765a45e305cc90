/*
 * A broadcast receiver whose onReceive is empty, so received intents have no effect.
 */
package com.mivorio.dev712412.app759186;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
