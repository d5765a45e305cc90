/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared with the rest of the package. Each
 * request sets a status, held in a volatile field and also written to shared preferences so the
 * static query methods can read it from any context. Each request then ends by sending a local
 * broadcast that carries the filename, playlist id or status. Expanding works on whatever playlist
 * an earlier load or setCurrentPlaylist left in currentPlaylist, and saving writes that same
 * playlist. A cancel request is handled in onStartCommand on the calling thread, which marks the
 * running loader or expander cancelled so the handler reports a cancelled status afterwards.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275100_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expand, or through setCurrentPlaylist, and it is read by expand and save requests.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent runs on the worker thread while onDestroy reads it on the
     * main thread. broadcastError and the not-loaded broadcast copy its current name, so it must
     * be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile so a cancel from onStartCommand on the main thread reaches the object the worker is
     * using; it is reassigned on every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; checked after loading and again before expanding starts.
     */
    private volatile boolean cancelled;

    public Audio275100_PlaylistManager() {
        super("Audio275100_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
     * intent reads the file whatever its timestamp. An intent without the extra gets
     * DEFAULT_MAX_AGE_MILLISECS instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
    /**
     * Opens the file through a fresh loader, compares its stored timestamp with the time the load
     * started, and reads the contents only when the file is fresh enough. It returns null for
     * stale, failed, cancelled or missing files and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long loadTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis;

                    ageMillis = loadTime - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before loadTime,
                    // the age exceeds the limit and the result is STALE. A negative age, meaning a
                    // timestamp later than now, is also stale, and a maxAgeMillis of 0 or less
                    // skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers outside the worker thread see the latest value; the
     * result is UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    public static String getPackagePrefix() {
        return "com.mivorio.dev712412.app759186.Audio275100.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts either BROADCAST_SAVED
     * with the filename or an error with ERROR_SAVING. A null playlist or a null or empty filename
     * skips the write and goes straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(BROADCAST_SAVED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notificationIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // The status is also persisted so other components can query it
    private void setStatus(PlaylistStatus status) {
        // The field is set first and the preferences write follows, both before setStatus returns,
        // so broadcasts sent next carry the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once this returns, readStatus called from
                // another component sees the value.
                editor.commit();
            }
        }
    }
	
    /**
     * Both ids are optional extras. The status extra carries whatever status holds at call time,
     * so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This preferences file holds only the STATUS key, which setStatus writes and readStatus
     * reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275100.PlaylistManager";

    public static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275100." + "PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String BROADCAST_PREFIX = "com.mivorio.dev712412.app759186.Audio275100." + "PlaylistManager.broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 60 × 60 × 1000 × 24 = 86,400,000 ms, which is one day and fits in int arithmetic. It is used
     * when a load intent omits the max age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 1000 * 24;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    /**
     * This and the next two checks read the persisted status rather than the field, so they work
     * from any context without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the write is not interrupted, while loads and expansions
        // that are pending or running are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readers see LOADING for the whole
                // request, including the quick error path below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a playlist that finished reading is dropped
                    // if a cancel arrived, and currentPlaylist is not replaced.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_LOADED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = playlist;
                            notificationIntent.putExtra(EXTRA_FILENAME, filename);
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notificationIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion. With no playlist loaded, the request ends with ERROR_EXPANDING
                // and no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four resource ids default to 0 when missing. They name string arrays
                    // that are passed to expand as parallel lists of files, titles, descriptions
                    // and types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off saving here. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    final Playlist expanded;
                    // A cancel that arrived before expansion starts returns at once, without
                    // building an expander.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null || (resources = getResources()) == null) {
                        expanded = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] description = resources.getStringArray(descriptionsResId);
                            final String[] type = resources.getStringArray(typesResId);
                            final Playlist.PlaylistExpander builder = expander;
                            // Copies the source playlist's info, details, options and extras so
                            // the expanded playlist keeps them.
                            builder.info = playlist.info;
                            builder.details = playlist.details;
                            builder.options = playlist.options;
                            builder.extras = playlist.extras;
                            expanded = builder
                                    .expand(files, titles, description, type)
                                    .build();
                        } else {
                            expanded = null;
                        }
                    }
                    // Checked after build, so a cancel that landed during expansion discards the
                    // result and keeps the old currentPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_EXPANDED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(notificationIntent);
                        }
                        // The save runs inside this same request, so SAVED or ERROR_SAVING
                        // replaces EXPANDED as the final status.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if nothing was loaded it is
                // null and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long load or expansion is still running instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation on any
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
