package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache map file named by AudioCacheService.EXTRA_FILENAME,
 * registers the map with AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_BASE = "com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast";

    private volatile Cancelable loadTask;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = ".ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            Cancelable task = new CancelToken();
            loadTask = task;
            try {
                map.load(this, filename, task);
                if (task.isCancelled())
                    result = ".CANCELLED";
                else {
                    AudioCacheService.putCache(filename, map);
                    result = ".LOADED";
                }
            } catch (FileNotFoundException e) {
                result = ".FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadTask = null;
        }
        Intent resultIntent = new Intent(BROADCAST_BASE + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * A load still running when the service ends stops early and is reported as CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        Cancelable task = loadTask;
        if (task != null)
            task.cancel();
        super.onDestroy();
    }
}
