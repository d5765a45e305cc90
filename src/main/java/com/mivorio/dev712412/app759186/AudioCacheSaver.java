/*
 * Each save request runs on the IntentService worker thread, after onStartCommand has already put
 * the service in the foreground on the main thread. While AudioCacheMap.save runs, the worker
 * keeps its CancelToken in the volatile saveTask field. onDestroy reads that field to cancel a
 * save still in progress, and the token's state then decides between SAVED and CANCELLED.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the map AudioCacheService.getCache holds under
 * AudioCacheService.EXTRA_FILENAME to that file and reports SAVED, CANCELLED or ERROR as a local
 * broadcast carrying the request's extras. It is started with startForegroundService, so on
 * Android O and later it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_BASE = "com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast";
    private static final String CHANNEL_ID = "audio_cache";

    private volatile Cancelable saveTask;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The notification is posted again for each start request, since startForeground has to
        // follow every startForegroundService call. Creating a channel whose id already exists
        // adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The base class queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is left in place when no map is registered under the filename or when save throws
        // IOException.
        String result = ".ERROR";
        if (map != null) {
            Cancelable task = new CancelToken();
            saveTask = task;
            try {
                map.save(this, filename, task);
                // A cancelled save deletes its temporary file and returns without throwing, so
                // only the token's state shows it as CANCELLED.
                result = task.isCancelled() ? ".CANCELLED" : ".SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveTask = null;
        }
        Intent resultIntent = new Intent(BROADCAST_BASE + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras tells a receiver which filename the result belongs to.
        // Because CATEGORY_DEFAULT is added, a receiving IntentFilter must list that category to
        // match.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * A save still running when the service ends stops early and is reported as CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        Cancelable task = saveTask;
        if (task != null)
            task.cancel();
        // This removes the saving notification along with the foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}
