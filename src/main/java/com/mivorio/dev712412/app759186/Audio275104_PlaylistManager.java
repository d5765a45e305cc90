/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. Load
 * reads a file through a PlaylistLoader and rejects it when too old. Expand rebuilds the static
 * currentPlaylist from four string-array resources with a PlaylistExpander. Save writes
 * currentPlaylist to a file. Status changes go through setStatus, which also commits them to
 * private SharedPreferences so the static getStatus helpers can read them from any context, while
 * cancel is applied in onStartCommand by flagging the loader and expander that the worker polls.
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

public class Audio275104_PlaylistManager extends IntentService {
    /**
     * Root for the action strings and also the SharedPreferences file name; getActionPrefix
     * returns it with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275104.PlaylistManager";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process see
     * these actions.
     */
    protected static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev712412.app759186.Audio275104.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.mivorio.dev712412.app759186.Audio275104.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev712412.app759186.Audio275104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev712412.app759186.Audio275104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.mivorio.dev712412.app759186.Audio275104.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less makes loadPlaylist skip the age check; when the extra is absent,
     * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_PREFIX;
    public static final String PREF_STATUS = "STATUS";

    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; //1 day

    /**
     * Static so it outlives each service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL and never cleared, so once set, every later load or expand in this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio275104_PlaylistManager() {
        super("Audio275104_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, which may have been written by another instance. Returns UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf expects an enum name; setStatus always stores status.name(), so stored
            // values round-trip.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age 0 so the file is read whatever its age, because loadPlaylist only checks age
     * when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio275104_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio275104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress, so destroying the service does not
        // flag that save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Saves the playlist to the file. A null playlist or an empty filename ends in ERROR_SAVING
     * and an error broadcast. Otherwise the status goes SAVING, then SAVED with a saved broadcast,
     * or ERROR_SAVING if the save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so that onStartCommand and onDestroy can reach the loader doing the
        // save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio275104_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time, so load, expand
     * and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The load counts as cancelled if any flag is set: the cancel field, this loader, or
            // an expander left over from an earlier expand in this instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Snapshot taken so the whole expand works on one playlist even if currentPlaylist is
            // replaced meanwhile.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist != null) {
                final String playlistId = oldPlaylist.id;

                // Callers must supply all four ids; Resources.getStringArray throws
                // Resources.NotFoundException for an unknown id, such as the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables the save. A null filename still counts, because
                // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and title; the lines below copy the remaining
                        // fields, so the expanded playlist keeps the old metadata.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUri = oldPlaylist.imageUri;
                            expander.extras = oldPlaylist.extras;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from onStartCommand or onDestroy during expand,
                // so this is checked before anything is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the old playlist, and is notified before currentPlaylist
                    // is replaced below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers get EXPANDED first
                    // and then a separate saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
            } else {
                // There is no current playlist to expand, so the error broadcast carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, so cancel takes effect at
     * once instead of waiting behind queued work. The cancel intent is still passed on to super
     * and reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. The status
     * records which one, except that cancel leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before opening, so time spent opening the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.open(Audio275104_PlaylistManager.this, filename);
                if (loader.isCancelled()) {
                    return result;
                }

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                final long modified = loader.timestamp;
                final long age = now - modified;
                // Example: with a one-day limit of 86,400,000 ms and a file modified 25 hours ago,
                // the age is 90,000,000 ms, so the result is STALE. A timestamp in the future
                // gives a negative age, which is also stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } else {
                    result = loader.readPlaylist(Audio275104_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(result);

                    return result;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Updates the field and commits synchronously, so getStatus called anywhere afterwards sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
     * Filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
