/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences,
 * so other components can read progress through the static getStatus helpers. Outcomes are
 * announced as app-local broadcasts. The playlist that was last loaded or expanded is kept in a
 * static field; EXPAND and SAVE both work on it, so a LOAD or setCurrentPlaylist must come before
 * them. A CANCEL intent is acted on in onStartCommand on the main thread, while the worker checks
 * the cancel flags once its work returns.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275062_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist, while the
     * main thread marks it cancelled in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only in onStartCommand and never reset, so it stays true for the rest of this instance's
     * life and ends any later LOAD or EXPAND it handles as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Read by broadcastError, by the not-loaded broadcast and by onDestroy; setStatus keeps the
     * stored copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static, so it outlives each service instance and can be reached by other classes in the
     * package through the accessors below.
     */
    private static Playlist currentPlaylist;


    public Audio275062_PlaylistManager()
    {
        super(Audio275062_PlaylistManager.class.getSimpleName());
    }

    /**
     * The field is written first, then commit() writes to storage synchronously, so getStatus
     * called from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, which tells receivers which stage failed; a null
     * file or id is left out rather than sent as an extra.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
        if (file != null) {
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of the preference file name and the action and broadcast names, but not
     * the extra keys, which lack the Audio275062 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when there are no prefs or no stored key. Stored values come only from
     * setStatus via name(), so valueOf gets back a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so a
     * file of any age is read.
     */
    static Intent createLoadIntent(Context ctx, String file) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.action.LOAD", null, ctx, Audio275062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast from this service goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a CANCEL reaches work already running on the worker instead of
     * waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null && "com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so that a save in progress can finish; the builder
        // is cancelled in every state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(file, maxAge);
                // Checked after loadPlaylist returns because a cancel can arrive from the main
                // thread meanwhile; any of the three signals discards even a playlist that was
                // read.
                if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed or cancelled
                        // load keeps the previous playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", file);
                        loadedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                    notLoadedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist and fails with ERROR_EXPANDING when there is
                // none.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String newPlaylistId = playlist.id;
                Playlist newPlaylist = null;
                // Each of the four ids falls back to 0 when missing, which is not a valid
                // resource, so callers must supply all four array ids.
                int filesId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                // True only when SAVE_AFTER_EXPANDING is set and file is not empty; a null file
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean autoSave = !"".equals(file) && intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so that onStartCommand or onDestroy
                        // can cancel it mid-expand; it takes id and title from the current
                        // playlist, and the lines below copy the other details.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (builder != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder can be cancelled from the main thread while expand runs, so this
                // is checked before the result is used.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    // On success the status becomes EXPANDED, and the expanded playlist replaces
                    // currentPlaylist before its id is broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (autoSave) {
                        // Runs synchronously on the same worker thread, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, file);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                }
            }
            else if ("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or an empty file is caught by savePlaylist and ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, file);
            }
            else if ("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader opened without cancel or failure and the file is
     * fresh; every other outcome returns null with the status set here. Example: maxAge one day
     * (86,400,000 ms), file timestamp 25 hours ago gives an age of 90,000,000, so STALE; a
     * timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field before open so that a CANCEL arriving during open reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, file);
                // If the loader is cancelled, the status stays LOADING; if it failed, it becomes
                // ERROR_LOADING. Null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Don't print stack trace
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader with one that wraps the playlist, so a cancel from onDestroy is skipped
     * while the status is SAVING. Success broadcasts PLAYLIST_SAVED with the file name; an
     * IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }

        // Also set here for the auto-save path, which arrives with the status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev712412.app759186.Audio275062.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", file);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
            }
        }
    }

}
