/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist ties the steps
 * together: loading sets it, expanding reads it and replaces it with the expanded copy, and saving
 * writes it out. Every status change goes to a volatile field and is also committed to a private
 * preferences file, so the static readStatus helpers can answer from any component without a
 * service instance. Cancel requests are caught in onStartCommand on the main thread and flag the
 * running loader or expander, which the worker checks afterwards.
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

public class Audio275114_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.action.CANCEL";
    private static final String BC_ERROR = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.broadcast.ERROR";
    private static final String BC_LOADED = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_EXPANDED = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_SAVED = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Common Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted age of the saved playlist in milliseconds; loadPlaylist skips the age check
     * when it is 0 or less, and onHandleIntent defaults it to one day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Prefix returned by getPrefix()
    private static final String prefPrefix = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager.";
    // Preferences file in which the status result is stored
    private static final String PREF_NAME = "com.mivorio.dev712412.app759186.Audio275114.PlaylistManager";
    private static final String PREF_SETTING_STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    // Expand extras
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four fields are shared between the worker thread and the main-thread callbacks
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty, and stays reachable through the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio275114_PlaylistManager() {
        super("Audio275114_PlaylistManager");
    }

    public static String getPrefix() {
        return prefPrefix;
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance, not only
     * a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio275114_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Helper to get the stored status from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Defaults to UNKNOWN when nothing has been stored yet. setStatus stores status.name(),
        // which valueOf maps back to the constant; a stored string matching no constant would make
        // valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_SETTING_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so a playlist loaded through
        // this intent is accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in onHandleIntent, savePlaylist and
        // broadcastError goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Try to stop any ongoing tasks upon being destroyed.
     */
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is the one writing the file, so it is left
        // running; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // If the loader is still running, cancel it
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Loader task is running on background thread
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Expander task is running on background thread
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // one day; buildLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
                // Request to load playlist from file
                if (filename != null && !"".equals(filename)) {
                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals wins over the result, so a playlist read
                    // just before the cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast a message saying that the playlist has been loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Audio275114_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast a message saying that the playlist has not been loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BC_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, for example STALE for an
                        // old file or NOT_FOUND for a missing one.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is; savePlaylist reports ERROR_SAVING
                // if it is null or the filename is null or empty.
                savePlaylist(Audio275114_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Request to expand the current playlist
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename that is not the
                    // empty string; a null filename passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(saveAfterFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the expansion starts ends the request here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs; id and title come from the constructor and the
                            // remaining metadata is copied from the current playlist below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays come from the string-array resource IDs in the
                                // intent extras, each read with a default of 0 when missing.
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a playlist built by a cancelled expander
                    // is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // On success the status becomes EXPANDED, the audio service is notified,
                        // the expanded copy replaces the static playlist before the broadcast, and
                        // an optional save follows.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio275114_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save playlist if requested
                        if (saveAfter) savePlaylist(newPlaylist, saveAfterFilename);
                    } else {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file, rejecting it when it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null on every failure path and leaves the reason in the status: STALE, NOT_FOUND
        // or ERROR_LOADING. If the loader was cancelled without failing, the status stays LOADING
        // and the caller detects the cancel itself.
        Playlist playlist = null;
        // Kept in the field so a cancel from onStartCommand or onDestroy can mark it while open
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                // Load the playlist
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two days old, age is
                    // 172,800,000, which is larger, so the result is STALE and null. A negative
                    // age, meaning a timestamp after now, counts as stale too; maxAgeMillis of 0
                    // or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Make sure that resulting playlist is not older than specified
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of the IOException handler since FileNotFoundException is its
                // subclass, giving NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlistIn, final String filename) {
        // Success returns early with SAVED and a BC_SAVED broadcast; a null playlist, a null or
        // empty filename, or an IOException from save all fall through to ERROR_SAVING below.
        if (playlistIn != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the save, so a cancel from onStartCommand reaches it,
            // while onDestroy leaves it alone when the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistIn);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BC_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Failed to save -> broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Helper to set the status in memory and to the preference store.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it right after; commit writes
        // synchronously, so readStatus in another component sees the new value once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the broadcast carries the reason for the
        // error.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued for the worker, so a
        // cancel takes effect at once instead of waiting behind the request it is meant to stop.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Read by the LOAD and EXPAND branches of onHandleIntent on the worker thread.
                cancelled = true;
                // Try to stop ongoing jobs
                if (loader != null) {
                    // loading or saving, must set to stop
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // expanding, must set to stop
                    expander.cancel();
                }
                // The cancel intent is still handed to super below; if it reaches onHandleIntent,
                // that branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
