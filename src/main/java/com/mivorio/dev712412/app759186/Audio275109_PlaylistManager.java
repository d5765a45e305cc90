/*
 * Runs playlist work on an IntentService worker thread, loading a file, expanding the shared
 * current playlist from string-array resources, or saving it, and reports results as local
 * broadcasts. onHandleIntent dispatches on the intent action: LOAD reads through
 * Playlist.PlaylistLoader with an age limit, EXPAND rebuilds the current playlist with
 * Playlist.PlaylistExpander and may save it afterwards, and SAVE writes the current playlist. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers
 * can report progress to other components through any ContextWrapper. The static currentPlaylist
 * is shared with other code and is replaced after a successful load or expand. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the service and the active loader or
 * expander; onDestroy does the same unless a save is running.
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

public class Audio275109_PlaylistManager
        extends IntentService {

    /**
     * Prefix for actions and broadcasts, exposed through getActionPrefix; with its trailing dot
     * removed it is also the SharedPreferences file name that readStatus and writeStatus share.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.";

    /**
     * Extras use their own prefix, which lacks the "Audio275109." segment, so senders and
     * receivers must use these constants rather than building keys from PACKAGE_NAME.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";

    /**
     * Broadcast actions sent by this service.
     */
    private static final String
            ACTION_ERROR = PACKAGE_NAME + "broadcast.ERROR",
            ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";

    /**
     * Request actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String
            ACTION_LOAD = PACKAGE_NAME + "action.LOAD",
            ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND",
            ACTION_SAVE = PACKAGE_NAME + "action.SAVE",
            ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";

    private static final String
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which writeStatus stores the PlaylistStatus constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and change
     * them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader
            fileLoader;
    private volatile Playlist.PlaylistExpander
            expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean
            cancelled;
    private LocalBroadcastManager
            broadcaster;
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and stays reachable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist
            currentPlaylist;

    public Audio275109_PlaylistManager() {
        super("Audio275109_PlaylistManager");
    }

    static Intent
            createLoadIntent(Context context,
                             String filename) {

        final Intent result = new Intent(ACTION_LOAD, null, context, Audio275109_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age test in loadPlaylist, so a load started from this intent
        // accepts a file of any age; without the extra, onHandleIntent falls back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null if the playlist is stale, missing, unreadable, or if open leaves the loader
     * cancelled or failed. A cancel leaves the status as the caller set it; a failure sets
     * ERROR_LOADING.
     */
    private Playlist
            loadPlaylist(String filename,
                         long maxAgeMillisecs) {

        Playlist
                result = null;

        // Each load replaces fileLoader so that onStartCommand and onDestroy cancel the loader
        // that is currently working.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {

            try {

                // The time is taken before open, so time spent opening the file is not counted in
                // the age.
                final long
                        now = System.currentTimeMillis();

                fileLoader.open(this, filename);
                // A cancelled loader skips both branches, leaving status as LOADING and the result
                // null; onHandleIntent then sees fileLoader.isCancelled and reports
                // CANCELLED_LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                    final long
                            age = now - fileLoader.timestamp;

                    // Example: with maxAgeMillisecs set to one day (86,400,000) and a timestamp
                    // one hour old, the age is 3,600,000, which lies in range, so the file is
                    // read; a timestamp later than now gives a negative age and counts as stale.
                    if (maxAgeMillisecs <= 0
                            || 0 <= age && age <= maxAgeMillisecs) {

                        // The playlist is read and handed to AudioService before the caller
                        // broadcasts the load.
                        result = fileLoader.readPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        writeStatus(status);
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        status = PlaylistStatus.STALE;
                        result = null;
                        writeStatus(status);
                    }
                } else if (fileLoader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    writeStatus(status);
                }

            } catch (FileNotFoundException e) {

                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                result = null;
                writeStatus(status);

            } catch (IOException e) {

                e.printStackTrace();

                status = PlaylistStatus.ERROR_LOADING;
                result = null;
                writeStatus(status);
            }
        }

        return result;
    }

    static PlaylistStatus
            readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus
                result = PlaylistStatus.UNKNOWN;

        // Uses the same preferences file as writeStatus, which is PACKAGE_NAME without its
        // trailing dot.
        final SharedPreferences
                prefs =
                contextWrapper.getSharedPreferences(
                        PACKAGE_NAME.substring(0, PACKAGE_NAME.lastIndexOf('.')),
                        Context.MODE_PRIVATE);

        // The stored text must be a PlaylistStatus constant name, because valueOf throws
        // IllegalArgumentException for any other string.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result =
                    PlaylistStatus.valueOf(
                            prefs.getString(
                                    PREF_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The prefix ends with a dot, so receivers can match the broadcast actions, which all begin
     * with it.
     */
    public static String
            getActionPrefix() {
        return PACKAGE_NAME;
    }

    /**
     * Make the current Playlist instance available
     * to the application.
     */
    static void
            setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    private void
            savePlaylist(Playlist playlist,
                         String filename) {

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is recorded before the loader is replaced, so onDestroy sees it and leaves
            // this loader running.
            status = PlaylistStatus.SAVING;
            writeStatus(status);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {

                fileLoader.save(this, filename);
                status = PlaylistStatus.SAVED;
                writeStatus(status);

                // SAVED is broadcast with the filename, and the return keeps the error path below
                // from running.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // Reached on rejected arguments or after an IOException; the error broadcast carries
        // ERROR_SAVING as its status.
        status = PlaylistStatus.ERROR_SAVING;
        writeStatus(status);
        broadcastError(filename, null);
    }

    private void
            writeStatus(PlaylistStatus value) {

        // The field is set here as well, so callers that pass a new value stay consistent with
        // what the broadcasts report.
        status = value;

        final SharedPreferences
                prefs =
                getSharedPreferences(
                        PACKAGE_NAME.substring(0, PACKAGE_NAME.lastIndexOf('.')),
                        Context.MODE_PRIVATE);
        if (prefs != null) {

            final SharedPreferences.Editor
                    editor = prefs.edit();
            if (editor != null) {

                editor.putString(PREF_STATUS, value.name());
                // commit writes synchronously, so once this returns readStatus in other components
                // sees the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void
            broadcastError(String filename,
                           String playlist) {

        Intent
                intent;

        intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is copied as it stands, so callers must write the matching error status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist
            getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status instead of the instance field, so they work from any
     * component while the service is running on its own thread.
     */
    static boolean
            isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean
            isLoadingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus
                currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean
            isSavingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus
                currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void
            onCreate() {

        super.onCreate();
        // The broadcaster is created here because onCreate runs before any intent reaches
        // onHandleIntent, which broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
            onDestroy() {

        // A loader that is saving is left alone so the file write can finish; otherwise a pending
        // or running loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
    protected void
            onHandleIntent(Intent intent) {

        boolean
                cancelledThread;
        String
                action,
                filename;

        // A null intent does nothing.
        if (intent != null) {

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                Playlist
                        playlist = null;
                long
                        maxAgeMillisecs;

                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                status = PlaylistStatus.LOADING;
                writeStatus(status);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, files older than one day are treated as stale;
                // createLoadIntent always supplies 0, which disables the check.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    status = PlaylistStatus.ERROR_LOADING;
                    writeStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading, so a cancel that arrives during the read
                // reports CANCELLED_LOADING and the playlist just read is not used.
                cancelledThread =
                        cancelled
                                || fileLoader != null && fileLoader.isCancelled()
                                || expander != null && expander.isCancelled();

                if (cancelledThread) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    writeStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    Intent
                            newIntent;

                    if (playlist != null) {
                        newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }

                } else {
                    Intent newIntent = new Intent();
                    newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(newIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {

                Playlist
                        playlist = null;
                boolean
                        save = false;
                int
                        filesResID,
                        titlesResID,
                        descriptionsResID,
                        trackTypesResID;

                status = PlaylistStatus.EXPANDING;
                writeStatus(status);

                // Expansion works on the shared current playlist; with no playlist it reports
                // ERROR_EXPANDING without a filename or id.
                playlist = getCurrentPlaylist();
                if (playlist == null) {

                    status = PlaylistStatus.ERROR_EXPANDING;
                    writeStatus(status);
                    broadcastError(null, null);

                } else {

                    // The source playlist and its id are kept here because playlist is later
                    // reassigned to the expanded result or to null.
                    final Playlist sourcePlaylist = playlist;
                    String playlistId = playlist.id;
                    // A missing resource id extra defaults to 0 and is passed to getStringArray as
                    // it stands.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    save = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is considered only when the filename is not the empty string;
                    // savePlaylist itself also rejects a null or empty name.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel flagged by an earlier CANCEL intent stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        writeStatus(status);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {

                        if (playlist != null) {

                            Resources
                                    resources = getResources();

                            if (resources != null) {

                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {

                                    String[]
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes;

                                    files = resources.getStringArray(filesResID);
                                    titles = resources.getStringArray(titlesResID);
                                    descriptions = resources.getStringArray(descriptionsResID);
                                    trackTypes = resources.getStringArray(trackTypesResID);

                                    // Playback state is copied to the expander, so the expanded
                                    // playlist keeps the source's track index, repeat mode,
                                    // shuffle mode and position.
                                    expander.trackIndex = playlist.trackIndex;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.position = playlist.position;

                                    // The four arrays are passed in the order files, titles,
                                    // descriptions and track types.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while expand runs, so its
                    // flag is checked before the result is used, and CANCELLED_EXPANDING takes
                    // priority.
                    if (expander != null && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        writeStatus(status);
                        broadcastError(null, playlistId);
                    } else {

                        // The expanded playlist is null if cancelled or if resources were unavailable.

                        if (playlist != null) {

                            status = PlaylistStatus.EXPANDED;
                            writeStatus(status);
                            // AudioService receives the source playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist becomes the expanded playlist before the
                                // broadcast, so a following SAVE writes the expanded version.
                                currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(newIntent);
                            }

                            // The save runs after the expanded broadcast; if it fails,
                            // savePlaylist reports ERROR_SAVING through broadcastError.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            status = PlaylistStatus.ERROR_EXPANDING;
                            writeStatus(status);
                            broadcastError(null, playlistId);
                        }

                    }
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {

                status = PlaylistStatus.SAVING;
                writeStatus(status);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int
            onStartCommand(Intent intent, int flags, int startId) {

        String
                action;

        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs one intent at a time, so a cancel
            // queued behind running work would arrive only after that work had finished.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Calling stopSelf without a start id asks the service to stop even while intents
                // are still queued, which leads to onDestroy cancelling the work again.
                stopSelf();
            }
        }

        // The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
        // where nothing happens.
        return super.onStartCommand(intent, flags, startId);
    }

}
