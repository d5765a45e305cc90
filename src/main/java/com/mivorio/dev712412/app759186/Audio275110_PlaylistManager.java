/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A load reads
 * a playlist file, rejects it when its timestamp is outside a maximum age, and stores the result
 * in a static current playlist that later expand and save requests read. Each step records a
 * status both in a volatile field and in shared preferences, so the static helpers can query
 * progress from any context. Cancel requests are acted on in onStartCommand, which flags the
 * service and stops whatever loader or expander the worker thread is using.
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

public class Audio275110_PlaylistManager extends IntentService {

    // Actions handled by this service
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.CANCEL";

    // Broadcasts notifications
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name of the status at the time of the broadcast, so receivers can tell which
     * failure or outcome occurred.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it is shared by every instance of the service; it is set after a successful load
     * or expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    private final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours

    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it, so the
     * status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, which is why it
     * is volatile; nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so that onStartCommand and onDestroy can reach the loader in use; save also
     * replaces it with its own loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio275110_PlaylistManager() {
        super("Audio275110_PlaylistManager");
    }

    // BACKGROUND ACTIONS

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275110_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A value of 0 makes load skip its age check, so any file timestamp is accepted; without
        // this extra, onHandleIntent would fall back to the 24 hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // LOADING

    private Playlist load(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before the file is opened, so the age is measured from the
                // start of the request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                // A cancelled load returns null without changing the status, which stays LOADING;
                // onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMilliSecs 86,400,000 (one day) and a timestamp written 25
                // hours ago, the age is 90,000,000, which exceeds the limit, so the status becomes
                // STALE.
                final long playlistAgeMilliSecs = currentTimeMillis - loader.timestamp;
                if (maxAgeMilliSecs > 0) {
                    // A negative age means the stored timestamp is later than now; this is also
                    // treated as stale.
                    if (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // FRESH is set only after readPlaylist returns; an IOException thrown while
                // reading skips this and goes to the catch blocks.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service straight away
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preference file, returning UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first, then the persistent copy; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev712412.app759186.Audio275110.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // SAVING

    private void save(Playlist playlist, String fileName) {
        // A null playlist, such as a save requested before any load, or a null or empty name, is
        // reported as ERROR_SAVING with no file written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy does not cancel the loader while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    // BROADCASTING

    private void broadcastError(String fileName, String playlistId) {
        // File name and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    // OTHER METHODS

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so callers holding only a
     * context can query it without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be ready before onHandleIntent
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a loader that is still pending or running has its
        // state set to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancels the loading
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); // cancels the expansion
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = load(fileName, maxAgeMilliSecs);
                // Cancellation takes precedence over the result: even a playlist that was loaded
                // is dropped, and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    // The status sent here gives the reason for the failed load, for example
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast so that receivers calling
                    // getCurrentPlaylist see it.
                    setCurrentPlaylist(playlist);
                    if (playlist != null) {
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist; if no load has succeeded, it is
                // null and the else branch reports ERROR_EXPANDING with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio275110_PlaylistManager.getCurrentPlaylist();
                Playlist playListExpanded = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the intent does not carry it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name also passes this test; saveAfterExpanding may then be true,
                    // and save reports ERROR_SAVING for the null name.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    }
                    // This handles a cancel that arrived before any expansion work started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so a CANCEL arriving during expand can stop
                                // it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;
                                    expander.album = playlist.album;
                                    expander.artwork = playlist.artwork;
                                    // The four resource arrays are passed side by side, and the
                                    // playlist's artist, genre, album and artwork are copied onto
                                    // the expander before build creates the expanded playlist.
                                    playListExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expander that was cancelled
                    // is reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playListExpanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playListExpanded != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and a following save use the expanded version.
                            setCurrentPlaylist(playListExpanded);
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playListExpanded.id);
                            localBroadcastManager.sendBroadcast(intentExpanded);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // its own SAVED or error broadcast always comes after it.
                        if (saveAfterExpanding) {
                            save(playListExpanded, fileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here, and save sets it again, or sets ERROR_SAVING when its input
                // is invalid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can act
        // while the worker thread is still handling an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancels the loading
            }
            if (expander != null) {
                expander.cancel(); // cancels the expansion
            }
            // Stopping the service also leads to onDestroy, which checks the loader and expander
            // again.
            stopSelf();
        }
        // The super call still queues the intent, so a CANCEL intent also reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
