/*
 * Keeps a per-file audio cache map up to date in the background. A SET_DOWNLOADED intent loads the
 * map named by the filename extra, records the key's path, cached flag and DOWNLOADED status, and
 * saves the map back. The outcome is reported through local broadcasts named SAVED, CANCELLED or
 * ERROR, each carrying the request's extras. onStartCommand runs on the main thread: it counts
 * started intents and, on Android O and later, puts the service in the foreground on the channel
 * created in onCreate. onHandleIntent runs on the worker thread, decrements that count and leaves
 * the foreground state when it reaches zero. cacheTask holds the token of the load or save in
 * progress, so a CANCEL intent or onDestroy can stop it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Must match between the channel created in onCreate and the builder in onStartCommand.
     */
    private static String channelId = "audio_cache";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Cancelable cacheTask;
    private LocalBroadcastManager broadcastManager;
    private boolean foreground;
    /**
     * Count of started intents not yet handled, guarded by synchronized (this) because it is
     * incremented on the main thread and decremented on the worker thread.
     */
    private int pending;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which key and file the cancellation
     * belongs to.
     */
    private void broadcastCancelled(Intent source)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (source != null)
        {
            intent.putExtras(source.getExtras());
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent source)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (source != null)
        {
            intent.putExtras(source.getExtras());
        }

        broadcastManager.sendBroadcast(intent);
    }

    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every outcome is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, getString(com.mivorio.dev712412.app759186.R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Secret on the lock screen, with no badge, lights or vibration, keeps the saving
            // notice unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notifyManager.createNotificationChannel(channel);
        }
    }

    public void onDestroy()
    {
        // Stops a load or save still running on the worker thread when the service is torn down.
        if (cacheTask != null)
        {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        // Every break handling jumps to the bookkeeping at the end, so each intent, including
        // failed and null ones, decrements pending exactly once.
        handling:
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must all be present and non-empty; if any is missing,
                // control falls through to broadcastError below.
                if ((filename != null) && (filename.length() > 0))
                {
                    final String key = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.KEY");
                    if ((key != null) && (key.length() > 0))
                    {
                        final String path = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.PATH");
                        if ((path != null) && (path.length() > 0))
                        {
                            // A fresh map per intent, so the file is the only state kept between
                            // requests.
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // Load the existing cache map from its file
                            final Cancelable loadTask = new CancelToken();
                            // Published before the load starts so a CANCEL arriving on the main
                            // thread can reach it.
                            cacheTask = loadTask;
                            // FileNotFoundException is caught before IOException because it is a
                            // subclass: a missing file means starting from an empty map, while any
                            // other read failure aborts with ERROR.
                            try
                            {
                                cacheMap.load(this, filename, loadTask);

                                // A cancelled load leaves the map empty; it must not be saved.
                                if (loadTask.isCancelled())
                                {
                                    broadcastCancelled(intent);
                                    cacheTask = null;

                                    break handling;
                                }

                                cacheTask = null;
                            }
                            catch (FileNotFoundException ex)
                            {
                                // Ignored, since it just means no cache map was saved previously
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;

                                break handling;
                            }

                            // Store the path for this key
                            cacheMap.setPath(key, path);

                            // Mark the item as cached
                            cacheMap.setCached(key, true);

                            // Update the state to downloaded
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // Save the updated cache map
                            if ((filename != null) && (filename.length() > 0))
                            {
                                final Cancelable saveTask = new CancelToken();
                                cacheTask = saveTask;

                                try
                                {
                                    cacheMap.save(this, filename, saveTask);
                                    // A cancelled save reports CANCELLED instead of SAVED.
                                    if (saveTask.isCancelled())
                                    {
                                        broadcastCancelled(intent);

                                        break handling;
                                    }

                                    cacheTask = null;

                                    Intent resultIntent = new Intent();
                                    resultIntent.setAction("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.SAVED");
                                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    if (intent != null)
                                    {
                                        resultIntent.putExtras(intent.getExtras());
                                    }

                                    broadcastManager.sendBroadcast(resultIntent);

                                    // Skips the broadcastError below, which is reached only when
                                    // an extra is missing or the save throws.
                                    break handling;
                                }
                                catch (IOException ex)
                                {
                                    // Falls out of the nested blocks to broadcastError.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }

                broadcastError(intent);
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheUpdater.action.CANCEL".equals(action))
            {
            }
        }

        // Ends the foreground state that onStartCommand set once no started intent is left.
        synchronized (this)
        {
            pending--;
            // For example, two starts make pending 2: after the first is handled it is 1 and the
            // notification stays; after the second it is 0 and the foreground state ends.
            if (foreground && (pending == 0))
            {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (this)
        {
            // Counted even for null intents, because onHandleIntent decrements for them too.
            pending++;
        }

        if (intent != null)
        {
            // Post a notification if needed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(com.mivorio.dev712412.app759186.R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(com.mivorio.dev712412.app759186.R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                synchronized (this)
                {
                    foreground = true;
                    // Set under the same lock that the worker uses to check pending, so the worker
                    // sees a consistent foreground flag.
                    startForeground(notificationId, notification);
                }
            }

            final String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.mivorio.dev712412.app759186.AudioCacheUpdater.action.CANCEL"))
                {
                    // Cancels whichever load or save is current; the worker then sees isCancelled
                    // and broadcasts CANCELLED.
                    if (cacheTask != null)
                    {
                        cacheTask.cancel();
                    }

                    synchronized (this)
                    {
                        // Leaves the foreground state at once rather than waiting for pending to
                        // reach zero.
                        stopForeground(true);
                        foreground = false;
                    }
                    stopSelf();

                    // The CANCEL intent is still passed to the superclass, so it is queued and its
                    // handling balances the pending count.
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
