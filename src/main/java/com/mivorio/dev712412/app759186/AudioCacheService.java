/*
 * Keeps one in-memory AudioCacheMap as the current cache, selected by a cache filename, and runs
 * the helper services that load, save, download into and update cache files, turning their results
 * into this service's own local broadcasts. Maps pass between this service and the loader and
 * saver through a static registry keyed by filename: a map is put there before a save starts, and
 * a LOADED result is read back from it. A download starts in startDownload and comes back as
 * FileDownloader broadcasts, which update item status, clear pending keys and lower a counter of
 * active downloads; when the counter reaches zero, changes are saved and the foreground
 * notification is dropped. Status changes stamp lastChangeTime and a confirmed save sets
 * lastSaveTime, so comparing the two decides whether a save is due. The loadingFile and savingFile
 * fields hold the file whose load or save is running, so the same filename is not started twice
 * while its work is still running.
 */
package com.mivorio.dev712412.app759186;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHelper
{
    /**
     * Created on first putCache and never reset. Being static, it outlives any one service
     * instance and is reachable through putCache and getCache without a binding.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the load that is running, or empty when none is; loadFile will not start the
     * same name again until a loader broadcast clears it.
     */
    private String loadingFile;
    /**
     * Filename of the save that is running, or empty; startSaver skips a request for this name,
     * and only saver broadcasts naming it are acted on.
     */
    private String savingFile;
    /**
     * Empty until setCurrentFile picks a file; downloads are tagged with it, and loader and
     * downloader broadcasts are matched against it.
     */
    private String currentFilename = "";
    /**
     * Loaded by the saver receiver once the running save ends in any way, and cleared as soon as
     * loadFile starts that name.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys handed to FileDownloader that have not reported an end; set back to null rather than
     * left empty, so every reader goes through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download handed to FileDownloader; each end handler lowers it and clamps it
     * at zero, and reaching zero saves changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built on first use and then reused, so progress updates rewrite the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Registers cache under fullPath, or with a null cache removes the entry; a null or empty path
     * does nothing, which matters because ConcurrentHashMap rejects null keys and values.
     */
    public static void putCache(String fullPath, AudioCacheMap cache)
    {
        if (fullPath != null && fullPath.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (cache != null)
                    audioCacheMaps.put(fullPath, cache);
                else
                    audioCacheMaps.remove(fullPath);
            }
        }
    }

    /**
     * Returns null when the path is null or empty, when nothing has been registered yet, or when
     * no map is stored under that path.
     */
    public static AudioCacheMap getCache(String fullPath)
    {
        AudioCacheMap result = null;
        if (fullPath != null && fullPath.length() > 0) {
            if (audioCacheMaps != null)
                result = audioCacheMaps.get(fullPath);
        }
        return result;
    }

    /**
     * Stores a true flag under "notfound_" plus the path in this service's private preferences;
     * loadAndMerge reads the same key and skips any file flagged this way. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String fullPath)
    {
        if (fullPath != null && fullPath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fullPath, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a binder that wraps this service, so a bound client can call the public API
     * below directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below and before any broadcast helper
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the id "audio_cache" must match the one the
        // download notification builder uses. The channel is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Gives the service a map of its own whenever none exists or only the shared EMPTY one is
        // present, and then points its status callbacks at statusBroadcaster.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);
        cache.statusListener = statusBroadcaster;

        // Listens for FileDownloader's five results; the null check keeps an instance that already
        // holds a receiver from registering a second one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev712412.app759186.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev712412.app759186.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev712412.app759186.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712412.app759186.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        //now register the saver service receiver
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save is running, so equals checks against savingFile work
                // from here on.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same idea for loads: an empty loadingFile means no load is running.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no helper result can change state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is requested while cache is still set; startSaver registers the map under the
        // filename, so the saver can still reach it after the field is cleared below.
        saveIfChanged();
        // The map may live on in the static registry, so its listeners are detached to stop it
        // calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; an action that matches none of these branches changes nothing.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // only starts the service
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // With no filename extra, the current file is used; if that is empty too, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when isSaveNeeded reports a
            // status change since the last confirmed save.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded())
                saveCache(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // loadFile ignores an empty name or one already loading.
            loadFile(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

            // The boolean result is dropped; an offline device or an empty key simply starts
            // nothing.
            startDownload(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            deleteCachedFile(from);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    private void saveIfChanged()
    {
        if (isSaveNeeded()) {
            // Uses currentFilename, so nothing is written before a current file is chosen.
            startSaver(currentFilename, cache);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Needs a name, a map, and no save already running under this name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registers the map before the saver starts, so the saver can look it up by the
            // filename it is given.
            putCache(filename, cache);
            saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingFile = filename;
            // Only copied into lastSaveTime when SAVED arrives, so changes made during the save
            // still count. Example: save starts at 2000 ms, a status changes at 2100 ms, SAVED
            // sets lastSaveTime to 2000, and 2100 > 2000 keeps a save due.
            saveStartTime = System.currentTimeMillis();
            // startForegroundService is used so the start is allowed from the background on
            // Android O and later, where the saver must then call startForeground promptly.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes filename the current cache. If no map is registered under it, an empty one is
     * registered (with merge, the map being left is kept and registered instead) and a load
     * starts; when LOADED arrives for the current file, this runs again with
     * merge true. An existing map takes over both listeners, and with merge the entries of the map
     * being left are folded into it.
     */
    private void switchTo(String filename, boolean merge)
    {
        //switch to this cache
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusBroadcaster;
            putCache(filename, cache);
            loadFile(filename);
        }
        else {
            newCache.mapListener = mapListener;
            newCache.statusListener = statusBroadcaster;
            if (merge && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Stamped by statusBroadcaster and by the LOADED handlers, so loads and merges also make a
     * save due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * True only after a status change later than the last confirmed save. Both times start at 0,
     * so a fresh service reports no change. Example: a change at 1500 ms after a save at 1200 ms
     * means a save is needed; a save started at 1600 ms clears that once SAVED arrives.
     */
    private boolean isSaveNeeded()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Reports the map's delete results: success becomes a DELETED broadcast, failure an ERROR
     * broadcast whose message names the target path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String from, String to, boolean success) {
            if (success)
                broadcastDeleted(from, to);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };

    private NotificationCompat.Builder getDownloadNotification()
    {
        // Ongoing, alert-once and without a timestamp, so frequent progress updates neither
        // re-alert nor reorder the notification.
        if (notificationBuilder == null) {
            //prepare notification for service
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Results from FileDownloader count for this service when their cache filename is the current
     * one or the key has an entry in the current map; CANCELLED and ERROR also accept keys still
     * pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The cache filename that startDownload attached when the download began, so a
            // download that outlives a file switch still reports the file it was started under.
            String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            // Marks the item as downloading, records it as pending, and passes the event on as
            // this service's ACTION_DOWNLOADING with both the key and the target path.
            if ("com.mivorio.dev712412.app759186.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.hasEntry(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(from);

                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(ACTION_DOWNLOADING);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra(EXTRA_FROM_URI, from);
                        notificationIntent.putExtra(EXTRA_TO_PATH, to);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                }
            }
            if ("com.mivorio.dev712412.app759186.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    // Example: a download started under "a" ends after the current file changed to
                    // "b"; isCurrentFile is false, so it is marked here only if "b"'s map also
                    // holds the key.
                    boolean fileInCache = isCurrentFile || cache.hasEntry(from);
                    if (fileInCache) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // When AudioCacheUpdater is used below, its SAVED autoplays and broadcasts.
                        boolean viaUpdater = !isCurrentFile && filename != null && !filename.isEmpty() && to != null && !to.isEmpty();
                        // The map's state changes here go through statusBroadcaster, so they also
                        // make a save due.
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = !viaUpdater && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // A canceled PendingIntent only means nothing is played; the
                                // exception is swallowed so the rest of the handler still runs.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the key is removed from the pending set, because
                        // isPending would be false afterwards.
                        boolean news = isCurrentFile || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Sent even for keys that are not pending, so listeners hear of every
                        // finished file; with the updater, its SAVED sends it instead.
                        if (!viaUpdater)
                            broadcastDownloaded(from, to);

                        // Only downloads of the current file or pending keys lower the counter; an
                        // unrelated key leaves it alone.
                        if (news) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the progress notification shown under
                                // the same id.
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also sent to AudioCacheUpdater
                    // with a SET_DOWNLOADED action for that file, even when the current map has no
                    // entry for it; the updater's results return through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev712412.app759186.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, autoplay flag and
                            // PendingIntent included, and then the filename, key and path are set
                            // explicitly.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev712412.app759186.extra.KEY", from);
                            updaterIntent.putExtra("com.mivorio.dev712412.app759186.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.hasEntry(from)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev712412.app759186.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev712412.app759186.extra.TOTAL_BYTES", 0L);
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // show only the file name part of the path
                        String name = "";
                        // Shows only the last path segment, splitting on '/' or else on '\\';
                        // "/music/cache/track.mp3" shows "track.mp3", and a path with neither
                        // separator is shown whole.
                        if (to != null) {
                            int pos = to.lastIndexOf('/');
                            if (pos < 0)
                                pos = to.lastIndexOf('\\');
                            name = pos >= 0 ? to.substring(pos + 1) : to;
                        }
                        Notification notification = getDownloadNotification()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)bytes, false)
                                .build();
                        // Uses the same id that startDownload passed to startForeground, so
                        // progress rewrites the foreground notification instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    // A pending key whose entry is not in the current map still gets its counter
                    // settled, though no status is written.
                    if (isCurrentFile || cache.hasEntry(from) || isPending(from)) {
                        if (isCurrentFile || cache.hasEntry(from))
                            cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                        boolean news = isCurrentFile || isPending(from);
                        if (news) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.hasEntry(from) || isPending(from)) {
                        if (isCurrentFile || cache.hasEntry(from))
                            cache.setStatus(from, CacheItem.CacheState.ERROR);
                        // A downloader message goes out in EXTRA_FILE; without one, broadcastError
                        // sends an empty EXTRA_FILE.
                        String errorMessageString = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessageString != null && errorMessageString.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessageString);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // Same counter handling as CANCELLED: current-file or pending keys are
                        // removed and counted down, and the last one saves and leaves the
                        // foreground.
                        boolean news = isCurrentFile || isPending(from);
                        if (news) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the current map on each status change: stamps the change time that isSaveNeeded
     * reads, broadcasts the key and the state's enum name, then hands the change to statusDelegate
     * when one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusDelegate != null)
                statusDelegate.onStatusChanged(key, status);
        }
    };

    /**
     * Handles AudioCacheLoader results; MERGE_AND_DELETE marks loads requested by loadAndMerge,
     * which are kept apart from ordinary loads and never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app759186.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merging applies only to a file other than the current one, and only when
                        // the loader left a map for it in the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.mapListener = mapListener;
                                    loadedCache.statusListener = statusBroadcaster;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the current map and is registered under
                                    // the current filename in place of the old one.
                                    if (loadedCache != cache && cache != null)
                                        loadedCache.mergeFrom(cache);
                                    cache = loadedCache;
                                    putCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged-away file is deleted in the
                                // background and the result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                // Flagged so later loadAndMerge calls skip it, and removed from
                                // the registry so its map is no longer found by name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && audioCacheMaps != null)
                                    audioCacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();//trigger save of merged file
                            // LOADED goes out with the merged-away filename, not the current one.
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // An ordinary load counts only if it is for the current file; results for
                        // a file the service has since left are dropped without clearing
                        // loadingFile.
                        if (filename.equals(currentFilename)) {
                            // merge true: if another map already sits in the registry under this
                            // name, the in-memory map's entries are merged into it; otherwise the
                            // current map is kept and registered.
                            switchTo(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            // Stamps a change so the next saveIfChanged writes the loaded and
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load that is running is reported; a cancel for any other name is
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app759186.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is just flagged; ordinary loads report ERROR, and
                // the map switchTo registered stays current.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app759186.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without flagging the file, so a later
                // loadAndMerge call may request it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file; SAVED plays
     * and announces them, since the DOWNLOADED handler skips both when it hands them on.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key still pending here is one the DOWNLOADED handler did not settle
                    // because the current map had no entry for it, so the counter is lowered here
                    // instead.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.KEY");

                // Only pending keys matter here; others were already settled when DOWNLOADED
                // arrived.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFile; each outcome clears it and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the start time rather than the time SAVED arrives, so changes made
                    // while the save ran still make a new save due.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under filename, whatever file is current.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    void loadFile(String filename)
    {
        // Ignores a null or empty name or one already loading; the loader starts with
        // startService, not as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loaderIntent);

            // A queued load for the same name is now running, so the queue entry is dropped.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE, for failures with no particular key or message.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR carrying both the key in EXTRA_FILE and a readable message.
     */
    void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ArraySet is small for few keys; adding a key already present changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//API Starts Here
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ACTION_START = "com.mivorio.dev712412.app759186.AudioCache.action.START";
    /**
     * Actions accepted by onStartCommand; ACTION_START only starts the service, and
     * ACTION_SET_ITEM has no handling of its own.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev712412.app759186.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev712412.app759186.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev712412.app759186.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev712412.app759186.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev712412.app759186.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev712412.app759186.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_LOADED = "com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.mivorio.dev712412.app759186.AudioCache.broadcast.SAVED";
    public static final String ACTION_DELETED = "com.mivorio.dev712412.app759186.AudioCache.broadcast.DELETED";
    /**
     * Sent by startDownload when the key is already cached and its file exists, with the key and
     * file path.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev712412.app759186.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED = "com.mivorio.dev712412.app759186.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys used both in commands to this service and in its broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev712412.app759186.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev712412.app759186.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev712412.app759186.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev712412.app759186.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILE = "com.mivorio.dev712412.app759186.extra.FILE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev712412.app759186.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE";

    /**
     * The current map; field initializers run in order, so mapListener is already set here.
     * switchTo and the LOADED handler replace it, and onDestroy sets it to null, which is why
     * every API method checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast.
     */
    private StatusListener statusDelegate;

    /**
     * Without a map, reads fall back to false, an empty path or CacheItem.empty().
     */
    public boolean isCached(String key)
    {
        return cache != null ? cache.isCached(key) : false;
    }

    public String getFilePath(String key)
    {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public CacheItem getCacheItem(String key)
    {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public boolean hasEntry(String key)
    {
        return cache != null ? cache.hasEntry(key) : false;
    }

    /**
     * Without a map, the setters do nothing.
     */
    public void setItemProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
            cache.setCached(key, flag);
    }

    /**
     * The filename must be non-null. Example: with "a" current, switching to "b" registers and
     * saves "a"'s map, then switchTo("b", false) takes "b"'s registered map or starts a fresh one
     * and loads "b".
     */
    public void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename))
                    return;

                //save current cache
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                    switchTo(filename, false);
                }
                else
                    switchTo(filename, true);
            }
            else
                switchTo(filename, false);
        }
    }

    /**
     * The filename must be non-null. Asks the loader to read another cache file and fold it into
     * the current one; the reply arrives as a LOADED broadcast flagged MERGE_AND_DELETE.
     */
    public void loadAndMerge(String filename)
    {
        if (filename.length() > 0) {
            boolean safe = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // Files flagged by markNotFound, whether missing or already merged, are skipped,
                // and so is the current file.
                if (prefs != null)
                    safe = !prefs.getBoolean("notfound_" + filename, false);
            }
            if (safe && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra("com.mivorio.dev712412.app759186.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to the downloader; false when there is no map, the key is empty, or the device is
     * offline.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(key)) //already queued
            return true;

        if (cache != null && key != null && key.length() > 0) {
            // A cached item whose file has gone falls through and is downloaded again; overwrite
            // skips this check entirely.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                if (new File(path).exists()) {
                    // The item is marked ready, listeners are told, and autoplay fires at once
                    // since no download happens.
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    //pass on to activity so user knows that the resource is available
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(ACTION_ALREADY_IN_CACHE);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    notificationIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(notificationIntent);
                    if (autoplay && autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    return true;
                }
            }
            if (NetworkState.isOnline()) {
                // Only a download handed to FileDownloader is counted and puts the service in the
                // foreground. The DOWNLOADED, CANCELLED and ERROR handlers lower the counter again.
                Notification notification = getDownloadNotification()
                        .setContentText("")
                        .build();
                // Counted before startForeground, so the end handlers for this download find a
                // count to lower.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists; mkdirs also returns false when it already
                // exists, so the result is not checked.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The target path is generated and stored in the map before the download starts,
                // so the downloader is given the path the map already records.
                String path = cache.generatePath(key);
                cache.setPath(key, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, key);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Lets the result handlers match the download to the cache file it was started
                // under, even after a file switch.
                downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev712412.app759186.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending after the start request; the DOWNLOADING broadcast adds it again,
                // which changes nothing.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only queued or downloading items get a cancel request; the status change itself arrives
     * later as a CANCELLED broadcast from FileDownloader.
     */
    public void cancelDownload(String key)
    {
        if (cache != null && key != null) {
            if (key.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(key);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev712412.app759186.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    public boolean deleteCachedFile(String key)
    {
        boolean result = false;
        // Returns false without doing anything when there is no map, the key is empty, or
        // NetworkState reports offline.
        if (cache != null && key != null && key.length() > 0 && NetworkState.isOnline()) {
            if (cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs in the background: success clears the cached flag, sets
                        // READY and broadcasts DELETED; failure broadcasts an error naming the
                        // path. The method returns true before the delete completes.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                        return true;
                    }
                    else {// file is already gone
                        // A file that is already gone has its flags reset here, and no DELETED
                        // broadcast is sent.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                // True for any key marked cached, including one with an empty path, where nothing
                // is changed.
                result = true;
            }
        }
        return result;
    }
}
