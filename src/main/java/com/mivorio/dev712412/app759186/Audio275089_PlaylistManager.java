/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static readStatus helpers without binding to the service. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save actions then work on, so a load
 * (or setCurrentPlaylist) has to come before them. Cancel requests are intercepted in
 * onStartCommand on the main thread, where they mark the loader and expander that the worker
 * thread is using.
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

/**
 * An {@link IntentService} subclass that handles loading, saving and expanding a playlist in a background thread.
 */
public class Audio275089_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built as this prefix plus "broadcast." plus an event name, for example
     * the prefix followed by broadcast.PLAYLIST_LOADED, so receivers must register those full
     * strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275089.PlaylistManager";
    /**
     * Key of the single preference entry holding the status enum's name, written by setStatus and
     * read by readStatus.
     */
    private static final String STATUS_SHARED_PREFS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE read it, and
     * other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, whether reading or saving, so a cancel from the main
     * thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio275089_PlaylistManager() {
        super("Audio275089_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * the file is read however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file header, compares its timestamp against maxAgeMillis and reads the body only
     * when the header is recent enough; returns null for a stale, failed, cancelled or missing
     * file, leaving the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        try {
            // Captured before open so the age is measured from when the request started, not from
            // after the header read.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // On a cancelled header, no status is written here, so the caller's LOADING status
            // remains. A failed header sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with a one-day limit of 86,400,000 ms and a header written two hours
                // earlier, age is 7,200,000 and the playlist is read; a timestamp later than now
                // gives a negative age and counts as stale, while a limit of 0 or less skips the
                // check.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, then broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field so an ACTION_CANCEL can reach it; onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        PlaylistStatus status = null;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
        }
        if (status != null) {
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then commits synchronously so that a readStatus call made right
     * afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editEditor = prefs.edit();
            if (editEditor != null) {
                editEditor.putString(STATUS_SHARED_PREFS_KEY, newStatus.name());
                editEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so each caller sets the error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string goes to valueOf, which
     * throws IllegalArgumentException if it names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_SHARED_PREFS_KEY)) {
                String statusName = prefs.getString(STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * These helpers see the last status any instance committed, which stays in preferences after
     * the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager; onHandleIntent runs only after onCreate, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while any pending or
        // running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because IntentService runs queued intents one at a time on its worker
            // thread, so a cancel queued behind a running load would only arrive after it
            // finished; the flag and the cancelled states let the running job see the request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, whose onDestroy also cancels pending work; the intent
                // is still passed to super, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Requests built by createLoadIntent carry a max age of 0 and so never get the
                // default below.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the load result: even a playlist that was read is
                    // dropped, currentPlaylist stays unchanged, and the ERROR broadcast carries
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published only on success, so a failed or stale load keeps the
                            // previous playlist available to expand and save.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = playlist.id;
                    // All four ids must name string-array resources; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving even when the save flag is true; the flag
                    // itself defaults to false.
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point returns early without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] items = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander copies the source playlist's metadata so the built
                                // playlist keeps its description, author, artwork and link
                                // alongside the tracks built from the four arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(items, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if expand produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING, followed by a PLAYLIST_SAVED or ERROR
                        // broadcast.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
