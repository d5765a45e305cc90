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

/**
 * Background service that loads, expands and saves playlists on request
 * and reports the results through local broadcasts.
 */
public class Audio275105_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio275105_PlaylistManager() {
        super("Audio275105_PlaylistManager");
    }

    /**
     * Loads a playlist back into memory as a {@link com.mivorio.dev712412.app759186.Playlist}.
     *
     * @param filename    The name of the playlist file.
     * @param fileTimeout The maximum age in milliseconds for the playlist; 0 or less disables the check.
     * @return The playlist or <code>null</code> if it is stale or an error occurs.
     */
    private Playlist loadPlaylist(String filename, long fileTimeout) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;

        try {
            // The time is taken before opening, so the time spent opening the file does not add to
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancel returns null without changing the status, so it stays whatever the caller
            // set. A failure returns null with ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            long playlistAge = now - loader.timestamp;
            // A negative age means the timestamp is in the future, and that also counts as stale.
            // For example, with a timeout of 86400000 ms (24 h), a file written 25 h ago is stale.
            // A timeout of 0 skips the check.
            if (fileTimeout > 0 && (playlistAge < 0 || playlistAge > fileTimeout)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before the caller stores it as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The {@link com.mivorio.dev712412.app759186.Playlist} to save.
     * @param filename The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or playlist is reported like a failed save, with ERROR_SAVING in
        // the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader. onDestroy does not cancel the loader while the status is
        // SAVING, so a running save is left to finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves a new status, both locally and to shared preferences.
     *
     * @param newStatus The {@link com.mivorio.dev712412.app759186.PlaylistStatus}
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is persisted so the static is... helpers can read it from any Context without
        // a reference to this service. commit() writes synchronously, so a reader sees the new
        // value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275105.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString("STATUS", status.name());
                prefEdit.commit();
            }
        }
    }

    /**
     * Broadcasts an error condition to listeners.
     *
     * @param filename  The optional filename
     * @param playlistName The optional id of the playlist
     */
    private void broadcastError(String filename, String playlistName) {
        // The STATUS extra carries the current status, so callers must call setStatus before this.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistName != null) {
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Tells whether the stored status says that a playlist is being loaded or expanded.
     *
     * @param context The calling Context
     * @return <code>true</code> if it is, <code>false</code> if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the stored status says that a playlist is being expanded.
     *
     * @param context The calling Context
     * @return <code>true</code> if it is, <code>false</code> if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the stored status says that a playlist is being saved or expanded.
     *
     * @param context The calling Context
     * @return <code>true</code> if it is, <code>false</code> if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev712412.app759186.Audio275105.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so renaming a constant breaks reading older stored values.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Creates an Intent in a standardized way to load a playlist.
     *
     * @param context  The Context in which it should run.
     * @param filename The name of the playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio275105_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check. Without this extra, onHandleIntent
        // uses 24 hours.
        loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same full string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275105.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast in this class stays inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we can cancel the actions in progress, do it.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The loader is marked cancelled through its state field. The load loop itself notices
            // this and stops.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            // A playlist is being loaded
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true as soon as the request is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                final long fileTimeout = intent.getLongExtra(
                        "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, fileTimeout);
                // A cancel can arrive through onStartCommand while loading. The cancelled flag is
                // never reset, so every later request in this instance is treated as cancelled.
                if (cancelled
                        || ((loader != null && loader.isCancelled()))
                        || ((expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // The current playlist is set before the broadcast goes out.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers why nothing was loaded, for example STALE or
                // NOT_FOUND as set by loadPlaylist.
                broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null)  {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistName = playlist.id;
                // The four resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that doesn't exist, so senders must supply
                // all four.
                int filesId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra(
                        "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra(
                        "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(
                        "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // A cancel that arrived before this point skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String [] files = res.getStringArray(filesId);
                            String [] titles = res.getStringArray(titlesId);
                            String [] descriptions = res.getStringArray(descriptionsId);
                            String [] trackTypes = res.getStringArray(trackTypesId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that happened while expand was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistName);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast, so receivers
                        // read the new one.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Auto save, if wanted
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistName);
                return;
            }

            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. If it is null, the save is reported as
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
                return;
            }

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // We handle cancel in the onStartCommand, so nothing to do here.
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives instead of waiting for
     * the queued work; every intent is still passed on to the IntentService.
     *
     * @param intent  The {@link android.content.Intent} to start.
     * @param flags   The flags
     * @param startId The startId
     * @return The result of the IntentService implementation
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches the worker
        // through the volatile fields while it is still busy.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service no matter which requests are
                // still queued.
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still handed to IntentService.
        return super.onStartCommand(intent, flags, startId);
    }
}
