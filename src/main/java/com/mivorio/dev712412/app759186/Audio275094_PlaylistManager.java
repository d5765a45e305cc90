/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by each incoming intent's action. Every step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is...() helpers without binding to the service. Results go out as local
 * broadcasts whose action begins with ACTION_PREFIX. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save requests work on. Cancel intents are handled
 * on the main thread in onStartCommand, which flags the running loader or expander so the worker
 * sees the cancel when its current step returns.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background
 * thread. Intents are used to request load/expand/save operations.
 */
public class Audio275094_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent by this service are also built from this prefix (for example
     * "broadcast.ERROR"), and getActionPrefix hands it out for matching them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275094.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a prefix different from ACTION_PREFIX; the same keys are read from request
     * intents and written into outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent, a load uses DEFAULT_MAX_CACHE_AGE_MILLISECS; createLoadIntent
     * puts 0 so that any age is accepted.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * This and the next three extras hold string-array resource ids for an expand request and are
     * read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The file holds only PREF_STATUS, written by setStatus and read by readStatus, so the status
     * outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275094.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day; for example, a playlist whose timestamp is 25 hours before the load starts counts
     * as stale.
     */
    private static final long DEFAULT_MAX_CACHE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * The loader most recently used to load or save a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander most recently used to expand a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether or not the intent service has been cancelled - needed to prevent race condition
     * with loading/expanding code below.
     */
    private volatile boolean cancelled;

    // Broadcast manager to send status messages to the UI so it can update
    private LocalBroadcastManager broadcastManager;

    /**
     * The latest status of the intent service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio275094_PlaylistManager() {
        super("Audio275094_PlaylistManager");
    }

    // Load an existing playlist file regardless of its age
    static Intent createLoadIntent(Context context, String pathname) {
        // Explicit component intent; onHandleIntent routes it to the load branch by its
        // ACTION_LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        // Zero makes the expired check in loadPlaylist false, so the file is read whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Create a Playlist by loading the specified file; null if it is missing, stale or unreadable
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each call stores a new loader in the field so onStartCommand and onDestroy can cancel
        // the one now running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open, so the age is measured from when this load
                // began.
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled, no status is set here and null is returned. The
                // status stays at whatever the caller set. An error sets ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // For example, a start of 100000 and a loader timestamp of 40000 give an
                        // age of 60000 ms.
                        long age = start - loader.timestamp;
                        // A max age of zero or less accepts a playlist of any age
                        boolean expired = maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis);
                        if (!expired) {
                            // The file is read only when it is fresh; AudioService is told before
                            // onHandleIntent sends PLAYLIST_LOADED.
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for a cancelled, failed, stale or missing file; the status set above tells these
        // cases apart.
        return playlist;
    }

    // Read the latest status of the Intent Service from SharedPrefs
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned until setStatus has stored a value.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                                                                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String status = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string is an enum name written by setStatus; valueOf throws
            // IllegalArgumentException for a name that is not a PlaylistStatus constant.
            readStatus = PlaylistStatus.valueOf(status);
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Package-level so other objects have access
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next expand or save request works on.
        currentPlaylist = playlist;
    }

    // Call the loader to save the specified playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // saved stays false when the playlist is null, the filename is null or empty, or save
        // throws; each case ends in ERROR_SAVING and an error broadcast.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A save-mode loader replaces the field while status is SAVING, so onDestroy leaves it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is set only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            // broadcastError reads the status field, so ERROR_SAVING must be set first to be
            // carried in EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Broadcast so UI can update the save status
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Write the status of the Intent Service to Shared Prefs for the main activity to read/monitor
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because onDestroy and broadcastError read it directly rather than
        // the preferences.
        status = newStatus;
        SharedPreferences preferences =
                               getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast various errors re loading/saving/expanding
    private void broadcastError(String filename, String id) {
        // EXTRA_STATUS comes from the current status field; filename and id are added only when
        // non-null, so receivers get null for the ones left out.
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Check if the Intent Service is currently expanding a playlist
    static boolean isExpanding(ContextWrapper context) {
        // This and the two checks below read the persisted status rather than the field, so they
        // work from any ContextWrapper without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Check if the Intent Service is currently loading/expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    // Check if the Intent Service is currently saving/expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //
    // Override various IntentService/Service methods
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered to onHandleIntent, so every broadcast path
        // finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still running (unless a save is in progress) and any
        // expander that is still running.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state field, while the expander is cancelled
            // through cancel().
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // The cancel flags are set before super.onDestroy stops the worker.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; an intent with no matching action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a null or empty filename
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                             DEFAULT_MAX_CACHE_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check for cancelled - the cancelled flag is set in onStartCommand, which
                    // also calls stopSelf(), so the load may finish after a cancel request.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                    (expander != null && expander.isCancelled())) {
                        // Even a load that already set FRESH ends here, sending no PLAYLIST_LOADED
                        // and leaving currentPlaylist unchanged. A cancelled expander left over
                        // from an earlier expand in this instance also leads here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // EXTRA_STATUS carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Set only on a successful expansion; it gates the optional save below.
                boolean expanded = false;
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is read once into a local, so the whole expansion uses one
                // playlist even if the static field is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // Each extra must hold a valid string-array id; a missing one yields 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesStringResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesStringResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsStringResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesStringResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a filename of "" gives false whatever the extra says, while a
                    // null filename keeps the extra's value and the later save reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // cancelled is never cleared in this class, so once set, every later expand in
                    // this service instance stops here with currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        // Expand the playlist from the string array resources given in the intent,
                        // carrying over the settings of the current playlist.
                        Resources resources = getResources();
                        if (playlistToExpand != null && resources != null) {
                            // The new expander is stored in the field so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                                         playlistToExpand.id,
                                                         playlistToExpand.title
                                                         );
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesStringResId);
                                String[] titles = resources.getStringArray(
                                                                          titlesStringResId
                                                                         );
                                String[] descriptions =
                                                       resources.getStringArray(
                                                                       descriptionsStringResId
                                                                               );
                                String[] trackTypes =
                                                resources.getStringArray(
                                                                trackTypesStringResId
                                                                        );
                                // The current playlist's title, image URL, description and link
                                // are copied so the expanded playlist keeps them.
                                expander.title = playlistToExpand.title;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                // expand and build run to completion; a cancel during them is
                                // detected by the isCancelled check that follows.
                                expandedPlaylist = expander
                                           .expand(
                                               filenames,
                                               titles,
                                               descriptions,
                                               trackTypes
                                             )
                                           .build();
                            }
                        }
                    }
                    // Check for cancelled - see the load branch above for why this
                    // flag may be set.
                    if (expander != null &&
                        expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            expanded = true;
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the pre-expansion playlist, while
                            // currentPlaylist and the broadcast get the expanded one.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            // Broadcast
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // can fetch the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                        if (expanded && saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // end else if expand
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even for bad input; savePlaylist then sets ERROR_SAVING if
                // the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. Cancel therefore reaches work already
     * running on the worker, which a queued intent could not, since onHandleIntent handles intents
     * one at a time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancelled flag if necessary and stop any running loader/expander
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader's own state is set, and the load branch of onHandleIntent checks it
                // through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, and it reaches the empty
            // ACTION_CANCEL branch.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
