/*
 * An IntentService that loads, expands and saves the shared current playlist on one worker thread
 * and reports each outcome through local broadcasts. LOAD reads a playlist file, subject to an
 * optional age limit. EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's id, title and metadata, and can save the result afterwards. SAVE writes the
 * current playlist to a file. Each step writes a PlaylistStatus both to a field, which fills the
 * broadcast extras, and to SharedPreferences, which the static query methods read. A CANCEL intent
 * is handled in onStartCommand so that it can interrupt work already running on the worker thread.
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

public class Audio275059_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275059.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with other callers through the get/set methods below and outlives
     * any single service instance while the process lives.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; the only assignment
     * is to true, so once set it stays set for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status, so callers need no running service instance; it returns UNKNOWN
     * when the key is absent. valueOf throws on a string that is not a constant name, but
     * setStatus only ever stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent buildLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is missing, fails, is cancelled or is too old. NOT_FOUND,
     * ERROR_LOADING and STALE are recorded here, ERROR_LOADING also for a failed open; a cancelled
     * open leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before open, so the age is measured from when the load began rather
                // than from when the file was read.
                long nowMilliSecs = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMilliSecs 86,400,000 and a timestamp one hour old give an age
                    // of 3,600,000, which is FRESH. A timestamp in the future gives a negative
                    // age, which is STALE.
                    long ageMilliSecs = nowMilliSecs - loader.timestamp;

                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                        loadedPlaylist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before onHandleIntent replaces currentPlaylist
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // Starts as true, so any path that does not reach a successful save ends in ERROR_SAVING
        // with an error broadcast. This covers a null playlist, a null or empty filename, and an
        // IOException.
        boolean errorSaving = true;

        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so a CANCEL or onDestroy during the save acts on
            // this save loader rather than on any earlier load loader.
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    errorSaving = false;

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Audio275059_PlaylistManager() {
        super("Audio275059_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while the status is SAVING, so destroying the service does
        // not cancel a save in progress. Load and expand work is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so isLoadingOrExpanding reports true
                // for the whole time this intent is handled.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
                // extra is missing.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading, so a CANCEL that arrives during the
                    // read discards even a successfully read playlist and reports
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared current playlist is replaced only on a successful,
                                // uncancelled load; failures leave the previous one in place.
                                currentPlaylist = loadedPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist recorded, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;

                    // Each of the four ids defaults to 0 when absent; getStringArray cannot
                    // resolve id 0 and throws Resources.NotFoundException, so callers must supply
                    // all four.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING; only an empty string turns off the save.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    // Copies the album-level metadata so that the built playlist
                                    // keeps it alongside the id and title given to the
                                    // constructor.
                                    expander.artist = currentPlaylist.artist;
                                    expander.album = currentPlaylist.album;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.genre = currentPlaylist.genre;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                    } else {
                        // A cancel that arrives before expansion starts exits here without
                        // building anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // A cancel that reaches the expander during expand or build overrides any
                    // result.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the playlist as it was before expansion, because the static
                            // field is replaced with the expanded one only afterwards.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio275059_PlaylistManager.currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread right after the EXPANDED
                            // broadcast, so the status moves from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set even when the filename is invalid; savePlaylist then replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the field first for broadcasts on this thread, then persists it with commit, which
     * writes synchronously, so a getStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so callers set the failure status before
     * calling this. Null arguments are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
