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
 * This service is responsible for loading, expanding
 * and saving playlists.
 */
public class Audio275092_PlaylistManager extends IntentService {
    /**
     * The prefix for the Intent actions and broadcasts.
     * Used to ensure the values are unique to the
     * application.
     */
    public static String getPrefix() { return "com.mivorio.dev712412.app759186.Audio275092.PlaylistManager."; }

    // Action constants
    /**
     * Action for Intent to load the specified playlist in the background.
     */
    private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";

    /**
     * Action for Intent to expand the current playlist in the background.
     */
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";

    /**
     * Action for Intent to save the current playlist in the background.
     */
    private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";

    /**
     * Action for Intent to cancel any load/save/expand operations.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * The extra data for a LOAD_PLAYLIST intent. Contains the name of the playlist to be loaded.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";

    /**
     * The other extra data for a LOAD_PLAYLIST intent. Contains the maximum age of the
     * playlist in milliseconds.
     * If the playlist is older than this then it is not loaded.
     * If this argument is zero (or a negative number) the maximum age is not checked.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra data for an EXPAND_PLAYLIST intent. Contains the resource id
     * of the files list that is to be expanded.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The extra data for an EXPAND_PLAYLIST intent. Contains the resource id
     * of the playlist titles that are to be expanded.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The other extra data for an EXPAND_PLAYLIST intent. Contains the resource id
     * of the playlist descriptions that are to be expanded.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The other extra data for an EXPAND_PLAYLIST intent. Contains the resource id
     * of the playlist track types that are to be expanded.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The other extra data for an EXPAND_PLAYLIST intent. Tells whether the expanded
     * playlist is to be saved under the given filename afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each broadcast carries: LOADED filename and playlist id, NOT_LOADED status and filename,
     * EXPANDED playlist id, SAVED filename, ERROR status plus whichever of filename and playlist
     * id is not null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * The extra information in the broadcast.
     */
    public static final String EXTRA_PLAYLIST_ID  = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() of the status field at the moment the broadcast is built.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

    /**
     * The playlist currently being displayed.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The cancelled flag used for the long-running playlist processes: LOAD, EXPAND,
     * and SAVE. Note that these will all be running on the same thread, so only one can
     * be running at a time. This flag applies to whichever operation is currently running.
     */
    private volatile boolean cancelled;

    /**
     * The current status of the PlaylistManager service.
     * For more information refer to the PlaylistStatus enumeration.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The object that is used for loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The object that is used for expanding playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the handlers can
     * use it without a null check.
     */
    private LocalBroadcastManager
            broadcastManager;

    /**
     * IntentService handles queued intents one at a time on a single worker thread. That is why
     * one cancelled flag and one loader field are enough.
     */
    public Audio275092_PlaylistManager() {
        super("Audio275092_PlaylistManager");
    }

    /**
     * The filename must be non-empty, otherwise the LOAD handler reports ERROR_LOADING instead of
     * loading.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio275092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // We are ensuring the cached version is always used, no matter how old.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can take effect while the
     * worker is still busy with an earlier LOAD, EXPAND or SAVE.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible here; only CANCEL is acted on early.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel all loading, expanding and saving (whichever combination of these is currently
            // running).
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which also cancels a loader or expander that is still
            // running.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on and queued; the queued CANCEL does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it is fresh. It returns null when the playlist is stale,
     * missing, unreadable or cancelled, and sets the matching status except on the cancelled path.
     */
    private Playlist loadPlaylist(String filename, long largestAllowableAgeInMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // Find out the current time so we can see if the playlist is stale.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // Sanity check - if for some reason the cancelled flag was not
                // set before, but is set now then don't do anything.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Using the file's timestamp to determine if
                    // the playlist is stale or not.
                    long age = now - loader.timestamp;
                    // A zero or negative limit accepts any age. Otherwise the age must fall in
                    // 0..limit, so a timestamp later than now counts as stale. Example: with a
                    // limit of 86,400,000 (one day), a file saved 90,000,000 ms ago is stale.
                    if (largestAllowableAgeInMilliseconds <= 0 || (age >= 0 && age <= largestAllowableAgeInMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before the caller's cancel
                        // check and before currentPlaylist changes.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        // We don't want to broadcast the playlist if it's not fresh!
                        setStatus(PlaylistStatus.STALE);
                        // The caller sees null and broadcasts NOT_LOADED, with STALE as the
                        // status.
                        return null;
                    }
                } else {
                    // This playlist was cancelled. Just break out and stop.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                // nothing to do... just move on.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                // Any other read failure ends up as ERROR_LOADING, and null is returned.
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced. While status is SAVING, onDestroy leaves this loader
            // alone, so a save is not cut off by a cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add data
                intent.putExtra(EXTRA_FILENAME, filename);

                // Broadcast
                broadcastManager.sendBroadcast(intent);

                // Returning skips the error status and error broadcast below.
                return;	// Break out of the method

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Something went wrong. Just set the status to save error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in the field and also in private preferences under "STATUS", so
     * readStatus can see it from other components. The preferences name must match the one in
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences shared = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275092.PlaylistManager", Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes before returning, so a readStatus call made after this step sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the current field value, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        // Add filename and/or playlist id if they're not null
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    //..........................................................................................

    static void setCurrentPlaylist(Playlist playlist) {
        // This is static, so the value outlives a single service instance. It is written from the
        // worker thread.
        Audio275092_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws for a stored name
     * that is not a PlaylistStatus constant, so renaming a constant breaks values that are already
     * stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shared = contextWrapper.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275092.PlaylistManager", Context.MODE_PRIVATE);
        if (shared != null && shared.contains("STATUS")) {
            String statusName = shared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * These checks read the last stored status, and that value stays in preferences after the
     * process ends.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    /** Service lifecycle */

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; only loading is cancelled. A running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop the loader if we're still loading.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to one day; createLoadIntent
                // always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because a CANCEL on the main thread can arrive
                    // mid-load. If so, currentPlaylist stays unchanged and no LOADED broadcast is
                    // sent.
                    if (cancelled ||
                            (loader!=null && loader.isCancelled()) ||
                            (expander!=null && expander.isCancelled())) {
                        // Stop processing - the operation was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that the playlist has been loaded.
                        if (playlist != null) {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before broadcasting so that receivers calling
                            // getCurrentPlaylist get the new list.
                            currentPlaylist = playlist;

                            // Add data
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Broadcast that the playlist has NOT been loaded and includes
                        // the specific status. The status tells the listeners exactly
                        // what happened.

                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is normally STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        // Broadcast
                        broadcastManager.sendBroadcast(i);

                        return;
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is stored first, so isExpanding and the related checks report true for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on currentPlaylist, so an earlier LOAD, queued ahead on the same
                // thread, must have succeeded. Otherwise the result is ERROR_EXPANDING with no
                // ids.
                Playlist targetList = Audio275092_PlaylistManager.currentPlaylist;
                if (targetList != null) {
                    String playlistId = targetList.id;

                    // All four ids need to be passed. A missing one stays 0, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedList = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetList.id);
                        return;
                    } else if (targetList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(targetList.id, targetList.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander takes these four fields from the source list.
                                expander.settings = targetList.settings;
                                expander.options = targetList.options;
                                expander.attributes = targetList.attributes;
                                expander.extras = targetList.extras;

                                expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand because a CANCEL can stop the expander mid-run. The
                    // result is dropped and currentPlaylist keeps the source list.
                    if (expander != null &&
                            expander.isCancelled()) {
                        // The expanding process was cancelled.

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // presumably successful
                    if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source list, not expandedList.
                        AudioService.onPlaylistExpanded(targetList);

                        if (expandedList != null) {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting and before any save, so the save and
                            // the receivers both see the expanded list.
                            currentPlaylist = expandedList;

                            // Add the playlistId so we can tell which one
                            // it is...
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs on the same worker thread, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist.
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this intent is handled, which is after any LOAD
                // or EXPAND queued ahead of it.
                Playlist playlist = Audio275092_PlaylistManager.currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
