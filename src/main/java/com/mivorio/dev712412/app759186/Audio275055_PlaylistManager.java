/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. A LOAD reads a file through
 * Playlist.PlaylistLoader and can reject stale data. An EXPAND rebuilds the static current
 * playlist from four string-array resources through Playlist.PlaylistExpander, and may then save
 * the result. A SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static query helpers can read progress
 * from any Context, while CANCEL is acted on in onStartCommand on the main thread by setting flags
 * the worker checks before it broadcasts.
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

/**
 * An {@link android.app.IntentService} subclass for loading, expanding, and saving playlist files in
 * a background thread. Local broadcasts are sent to communicate load/save events to listeners.
 */
public class Audio275055_PlaylistManager extends IntentService {

    /**
     * Shared stem: with "PlaylistManager" appended it names the SharedPreferences file that holds
     * the status, and getActionPrefix() extends it into the prefix of every action and broadcast
     * name below.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275055.";

    /**
     * Intent actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before the intent is queued.
     */
    private static final String LOAD = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both in request intents and in outgoing broadcasts; EXTRA_FILENAME, for
     * example, appears in both.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * static getter and setter; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread; savePlaylist also reuses this field for the
     * loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL; nothing in this class clears it for the life of the instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds an explicit LOAD intent addressed to this class, carrying the given file name.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        // Create Intent for loading the specified file
        Intent intent = new Intent(LOAD,
                null,
                context,
                Audio275055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio275055_PlaylistManager() {
        super("Audio275055_PlaylistManager");
    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when none was stored. The stored
     * string must match a PlaylistStatus constant, because Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                ACTION_PREFIX + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String name = sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Returns the stem shared by the action and broadcast names, ending in a dot.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step written by any
     * instance of the service, not whether one is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast path can use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Abort loading in the background (unless currently saving)
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // Skipped while saving: at that point the loader field holds the loader that is
            // writing the file, and it is not marked cancelled.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Under normal circumstances, cancellation will already have been initiated through
        // onStartCommand() prior to onDestroy() getting called. Better to be safe than sorry.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued behind an
     * EXPAND sees the playlist that the EXPAND produced.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
            // createLoadIntent always sets 0, which turns the check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            // Check file name
            Playlist loadedPlaylist = null;
            // A missing or empty name is reported as ERROR_LOADING in an ERROR broadcast; a null
            // name is left out of that broadcast.
            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                // Load the playlist
                loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
            }

            // Check for cancellation before assuming that we have a fully loaded playlist!
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                // Reached when CANCEL arrived during the load; the result is discarded even if the
                // file was read, and currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Broadcast results of the load attempt
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {

                    // Playlist loaded successfully from file
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    // Broadcast a playlist loaded event to all local listeners
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else {

                // Couldn't find or load playlist file
                final Intent broadcastIntent =
                        new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist() left: NOT_FOUND, STALE or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                // Broadcast a playlist not loaded event to all local listeners
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (EXPAND.equals(action)) {
            // Every EXPAND outcome ends in a status plus a broadcast: EXPANDED, or ERROR with
            // ERROR_EXPANDING or CANCELLED_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            String fileName = null;
            int filesResId = 0,
                    titlesResId = 0,
                    infosResId = 0,
                    typesResId = 0;
            Playlist expandedPl = null;

            // Make sure current playlist hasn't been blown away!
            final Playlist playlist = currentPlaylist;
            // Taken from a local snapshot of the static field, so a setCurrentPlaylist call during
            // expansion cannot swap the playlist being expanded.
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id; // Important for error reporting below

                // Parse the extras
                filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing id defaults to 0, which names no resource; each of the four ids must
                // refer to a string array for getStringArray below to succeed.
                titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                infosResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId         = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName           = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name; a null name passes this test,
                // but savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !("".equals(fileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            } else {
                // With no playlist to expand, the ERROR broadcast carries neither a file name nor
                // an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Expand the active playlist (if one is loaded)
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {

                    // Create an expander for the active playlist
                    expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.title);
                    if (expander != null) {

                        // Cache string arrays in resource
                        final String[] files  = res.getStringArray(filesResId);
                        // Passed to expand in the order files, titles, descriptions, types.
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] infos  = res.getStringArray(infosResId);
                        final String[] types  = res.getStringArray(typesResId);

                        // Copy properties from the active playlist to the expanded playlist
                        expander.userId = playlist.userId;
                        // Carries the playback settings over, since the expander is built from
                        // only the id and title.
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.autoPlay = playlist.autoPlay;

                        // Populate the expander and build the expanded playlist
                        expandedPl = expander.expand(files, titles, infos, types).build();
                    }
                }
            }

            // Check for cancellation before we broadcast our results!
            if ((expander != null) && expander.isCancelled()) {
                // expander.cancel() from onStartCommand can land while expand runs; the built
                // result is then dropped and currentPlaylist keeps the unexpanded playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Broadcast the results of the expand attempt
            if (expandedPl != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before currentPlaylist is replaced and before listeners are
                // notified.
                AudioService.onPlaylistExpanded(playlist);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPl;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);

                // Broadcast a playlist expanded event to all local listeners
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // Save the playlist if expanding for caching
                if (saveAfterExpanding) {
                    // Runs on this same worker thread, so its SAVED or ERROR_SAVING status
                    // overwrites EXPANDED once the write ends.
                    this.savePlaylist(expandedPl, fileName);
                }
            } else {

                // Reached when getResources returned null or the expander built null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (SAVE.equals(action)) {

            // Save the current playlist to a file
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; when it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));

        } else if (CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can act
     * while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {

                // Flag action to abort in progress
                cancelled = true;

                // Playlist load can be aborted right away in a cooperative fashion
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Playlist expander can be aborted right away in a cooperative fashion
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // CANCEL is queued as well, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist read from fileName, or null, with the reason left in status:
     * ERROR_LOADING, STALE, NOT_FOUND, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        // Create a new loader
        loader = new Playlist.PlaylistLoader();

        Playlist pl = null;
        if (loader != null) {
            long now, age;

            try {
                // Load from disk and check for cancellation before continuing
                now = System.currentTimeMillis();
                // now was sampled before opening, so the time spent reading does not count toward
                // the file's age.
                loader.open(this, fileName);
                if (loader.isCancelled() ||
                        loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pl;
                }

                // If requested, make sure file still fresh!
                age = now - loader.timestamp;
                // A file is stale when it is older than the limit or stamped in the future. With a
                // limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives age 90,000,000,
                // which exceeds the limit, so STALE; a timestamp 1,000 ms ahead gives age -1,000,
                // also STALE.
                if ((maxAgeMillisecs > 0L) &&
                        ((age < 0L) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Get the loaded playlist
                pl = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Writes pl to fileName through a loader built around it and broadcasts SAVED; a null
     * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if ((pl != null) &&
                (fileName != null) &&
                !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so after a save both onDestroy and a later CANCEL act on this
            // saving loader.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                // Broadcast a playlist saved event to all local listeners
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here, file not saved!
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the field and writes the name to the same preferences file that readStatus uses; commit
     * writes synchronously, so the new value is stored before the worker continues.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist status for later queries
        final SharedPreferences sharedPrefs = getSharedPreferences(
                ACTION_PREFIX + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the status current at call time, so each caller sets the status first; a
     * null file name or playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast a playlist error event to all local listeners
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
