/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a PlaylistStatus is recorded in private
 * SharedPreferences. The shared playlist lives in the static currentPlaylist: a successful load or
 * expand replaces it, expand builds on it, and save writes it out. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets flags on the service and on the active
 * PlaylistLoader or PlaylistExpander that the worker checks between steps. Static helpers read the
 * persisted status back, so callers can query it without a service instance.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275112_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the "STATUS" key, and the base of getPrefix.
     */
    private static final String prefsId = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_STATUS_ERROR = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Obtained in onCreate, so it is ready before any intent is handled; broadcasts sent through
     * it stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last value passed to setStatus; every error and not-loaded broadcast
     * reads its EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader used for the current read or save, so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader ioTask;
    /**
     * Holds the active expander so a cancel request can reach it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return prefsId + ".";
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it parses the name that
     * setStatus stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                statusVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusVal;
    }

    /**
     * Shared by every caller in the process; this service replaces it only after a successful load
     * or expand, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;

    public Audio275112_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio275112_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file can finish writing; any other pending or
        // running read is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isPending() || ioTask.isRunning())) {
            ioTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file opens and its timestamp is recent enough; every
     * other outcome returns null and records why in the status (STALE, NOT_FOUND or
     * ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field as well so a cancel arriving on the main thread can reach this
        // loader.
        Playlist.PlaylistLoader loader = ioTask = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist result = null;
            try {
                // Taken before opening, so the file's age is measured from when the request began.
                long currentMillis = System.currentTimeMillis();
                ioTask.open(this, filename);
                // A cancelled read returns null and leaves the status as the caller set it. A
                // failed read returns null with ERROR_LOADING.
                if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
                    long fileTimestamp = ioTask.timestamp;
                    long cacheAgeMillis = currentMillis - fileTimestamp;
                    // A max age of 0 or less skips the age check. With 86,400,000 and a file
                    // written 7,200,000 ms ago, the age is within range and the playlist is read.
                    // A timestamp later than now gives a negative age and is treated as STALE.
                    if (maxAgeMillis <= 0 || (cacheAgeMillis >= 0 && cacheAgeMillis <= maxAgeMillis)) {
                        result = ioTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the loaded broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (ioTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        }
        return null;
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch ends by sending exactly one
     * outcome broadcast, except that a successful expand with saving enabled also sends the save
     * result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86,400,000 ms) when the caller gives no max age;
                // createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can land while the file is read, so the flags are checked
                    // afterwards; this overrides whatever status loadPlaylist set.
                    if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so receivers that call getCurrentPlaylist see
                        // the new list.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, using the status loadPlaylist left
                    // behind.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources = null;
                // Expansion works from whatever list was last loaded or expanded; with none, the
                // request fails as ERROR_EXPANDING and carries no playlist id.
                Playlist listToExpand = currentPlaylist;
                String listName = null;
                if (listToExpand != null) {
                    listName = listToExpand.id;
                    // Each resource id is required: an absent extra stays 0, which is not a valid
                    // resource id, so getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is true; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] types = null;
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listToExpand.id);
                        return;
                    } else if (listToExpand != null && (resources = getResources()) != null) {
                        // Kept in the field so onStartCommand can cancel it while the arrays are
                        // read and expanded.
                        expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander builder = expander;
                            // The new list keeps the source list's details, metadata, settings and
                            // extras; only the tracks come from the resource arrays.
                            builder.details = listToExpand.details;
                            builder.metadata = listToExpand.metadata;
                            builder.settings = listToExpand.settings;
                            builder.extras = listToExpand.extras;
                            // This local shadows the field only inside this block; the check below
                            // reads the field again.
                            Playlist.PlaylistExpander expander = builder.expand(files, titles, descriptions, types);
                            playlist = expander.build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listName);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the list that was expanded, before currentPlaylist
                        // is replaced by the result.
                        AudioService.onPlaylistExpanded(listToExpand);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpand) {
                            // Saves the expanded result, not the old list; the save sends its own
                            // SAVED or error broadcast after the EXPANDED one.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    listName = null;
                    broadcastError(null, listName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes the shared current playlist; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }

        }
    }

    /**
     * Checks its inputs first, then writes through a new PlaylistLoader wrapped around the
     * playlist. On success it sends PLAYLIST_SAVED; an IOException becomes ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Save results
        if (playlist == null || filename == null || "".equals(filename)) {
            // Report the error
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }
        // SAVING is set before ioTask is replaced, so onDestroy leaves this write running.
        setStatus(PlaylistStatus.SAVING);
        ioTask = new Playlist.PlaylistLoader(playlist);
        if (ioTask == null) {
            return;
        }
        try {
            ioTask.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker reaches it. That lets a
     * cancel flag the task in progress right away instead of waiting behind it in the queue. The
     * cancel intent is still passed on and later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (ioTask != null) {
                    ioTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then also cancels any pending or running expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field for this service's broadcasts and persists the name with commit, which
     * writes synchronously, so the static getStatus readers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, so EXTRA_STATUS names the failure; filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Builds a load request with max age 0, so the file is read whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio275112_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return msgIntent;
    }

    /**
     * These helpers read only the persisted status, so they report the last recorded state even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


}
