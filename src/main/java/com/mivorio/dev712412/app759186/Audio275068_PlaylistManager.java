package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading and saving
 * playlists and expanding custom XML playlists into regular playlists in the background.
 * Each request arrives as an intent; this class processes the intent and reports
 * the result back through local broadcasts. If the cancel action is received, this
 * IntentService cancels any running load or expansion and stops itself, which means
 * requests can also be cancelled.
 * <p/>
 * The intent:
 * <p/>
 * Action: one of:
 * com.mivorio.dev712412.app759186.Audio275068.PlaylistManager.action.LOAD
 * com.mivorio.dev712412.app759186.Audio275068.PlaylistManager.action.SAVE
 * com.mivorio.dev712412.app759186.Audio275068.PlaylistManager.action.EXPAND
 * com.mivorio.dev712412.app759186.Audio275068.PlaylistManager.action.CANCEL
 * <p/>
 * The broadcast sent at the end of these operations carry an action with this prefix:
 * com.mivorio.dev712412.app759186.Audio275068.PlaylistManager.broadcast.
 * followed by one of the actions:
 * PLAYLIST_LOADED: When a playlist has been successfully loaded.
 * PLAYLIST_NOT_LOADED: When a playlist could not be loaded (the STATUS extra tells why).
 * PLAYLIST_SAVED: When a playlist has been successfully saved
 * PLAYLIST_EXPANDED: When a playlist has been successfully expanded
 * ERROR: When an error occurs saving, loading or expanding a playlist, or when
 * loading or expanding was cancelled.
 * <p/>
 * <p/>
 * Categories: android.intent.category.DEFAULT
 * <p/>
 * Extras:
 * Depending on the action, various extras may be allowed or required:
 * FILENAME: (LOAD, SAVE) The filename of the playlist to load/save.
 * (EXPAND) The filename to save the expanded playlist to.
 * MAX_AGE_MILLISECS: (optional: LOAD, default is 1 day)
 * The maximum age of the playlist to be considered fresh; 0 or less disables the check.
 * If the playlist is older, it will not load, the status becomes STALE and a
 * PLAYLIST_NOT_LOADED broadcast will be sent.
 * ALL RESOURCE_IDS (required for EXPAND) resource id of string array for parsing
 * an XML playlist an expanding it into a regular playlist. Each resource id is
 * a string array containing all the data trimmed from the XML and separated
 * into each field:
 * FILES_RES_ID : filenames, urls etc.
 * TITLES_RES_ID : titles
 * DESCRIPTIONS_RES_ID : descriptions
 * TRACK_TYPES_RES_ID : track types
 * SAVE_AFTER_EXPANDING: (optional: EXPAND) save the expanded playlist to FILENAME.
 * If omitted, the expanded playlist is not saved.
 * <p/>
 * This Service regularly updates its status in the SharedPreferences using the name
 * com.mivorio.dev712412.app759186.Audio275068.PlaylistManager using the key "STATUS" and the
 * value of one of the following strings:
 * <p/>
 * LOADING: The playlist is currently being loaded
 * SAVING: The playlist is being saved
 * EXPANDING: The playlist is being expanded from an XML playlist
 * FRESH: The playlist has just been loaded and is not older than the max age
 * STALE: The playlist is older than the max age
 * NOT_FOUND: The playlist was not found in local storage
 * SAVED, EXPANDED: The playlist was saved or expanded
 * ERROR_LOADING, ERROR_SAVING or ERROR_EXPANDING
 * - something went wrong while loading, saving or expanding.
 * UNKNOWN - default value, service has not started yet.
 * <p/>
 * If the service is cancelled, it will broadcast an ERROR with the status
 * CANCELLED_LOADING (LOAD action) or CANCELLED_EXPANDING (EXPAND action) and its status
 * will be set accordingly.
 */
public class Audio275068_PlaylistManager extends IntentService {

    /**
     * Clients use this prefix to build filters for the broadcasts this service sends.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275068.PlaylistManager.";
    private static String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a prefix without the Audio275068 segment, unlike the actions and broadcasts,
     * so senders and receivers must use these exact strings.
     */
    private static final String FILENAME_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST =
            ACTION_PREFIX + "broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread; the cancel flag and the loader or
     * expander must be seen across both.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance. EXPAND and SAVE requests read it,
     * and it is replaced by each successful load or expansion.
     */
    private static Playlist loadedPlaylist;

    public Audio275068_PlaylistManager() {
        super("Audio275068_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so the write to the playlist file can finish.
        // Loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isPending() || storage.isRunning())) {
            // The loader state is set directly; the loader checks it to stop.
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Creates an intent with the load playlist action and no max age check
     * @param context the context to send the intent
     * @param playlistName the filename of the playlist to load
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent loadIntent = new Intent(LOAD_ACTION, null,
                context, Audio275068_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, playlistName);
        // A max age of 0 turns off the freshness check. Without this extra, the LOAD handler would
        // default to one day.
        loadIntent.putExtra(MAX_AGE_EXTRA, 0L);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            Playlist playlist;
            Intent broadcastIntent;

            /**
             * Step 1 - load the playlist from the given file.
             * A PLAYLIST_LOADED broadcast is sent if it was loaded, a PLAYLIST_NOT_LOADED
             * broadcast if it was not found, stale or could not be read, and an ERROR
             * broadcast if the filename is missing or loading was cancelled.
             */
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, and applies only
                // when the extra is absent.
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename ends in ERROR_LOADING. A null filename means the
                // error broadcast has no FILENAME extra.
                if (loadFilename == null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }
                playlist = loadPlaylist(loadFilename, maxAge);

                //check if either loader or expander was cancelled
                boolean cancelled = this.cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled());

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                if (playlist != null) {
                    //broadcast loaded state back to the client
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST).
                            addCategory(Intent.CATEGORY_DEFAULT);
                    // This is stored before the broadcast is sent, so a receiver that calls
                    // getLoadedPlaylist() already sees the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_EXTRA, loadFilename);
                    broadcastIntent.putExtra(PLAYLIST_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST).
                            addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why the playlist did not load: STALE, NOT_FOUND,
                    // ERROR_LOADING, or whatever loadPlaylist left.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, loadFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else {
                /**
                 * Step 2 - expand the loaded playlist using the given string array resources.
                 * If SAVE_AFTER_EXPANDING is set and the filename is not empty,
                 * the expanded playlist is saved to that file.
                 */
                if (EXPAND_ACTION.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // EXPAND works on the playlist from an earlier LOAD or from setLoadedPlaylist.
                    // If there is none, it ends in ERROR_EXPANDING with no filename or id.
                    playlist = loadedPlaylist;
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    //the playlist ID is reported in the error broadcasts
                    String loadedPlaylistId = playlist.id;

                    // Each missing resource id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int files_res_id = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titles_res_id = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String saveFilename = intent.getStringExtra(FILENAME_EXTRA);

                    // Saving needs both the flag and a non-empty name. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // This flag is set by a CANCEL request, which arrives on the main thread
                    // through onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(files_res_id);

                                    String[] titles = res.getStringArray(titles_res_id);
                                    String[] descriptions = res.getStringArray(descriptions_res_id);
                                    String[] track_types = res.getStringArray(track_types_res_id);
                                    // The expander takes its sources from the loaded playlist, so
                                    // the expanded result keeps the same field mapping.
                                    expander.fileSource = playlist.fileSource;
                                    expander.titleSource = playlist.titleSource;
                                    expander.descriptionSource = playlist.descriptionSource;
                                    expander.trackTypeSource = playlist.trackTypeSource;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand() runs. This
                    // is checked before any result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This is called with the playlist that was expanded from, before
                            // loadedPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(playlist);

                            //broadcast expanded state back to the client
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST).
                                        addCategory(Intent.CATEGORY_DEFAULT);
                                // Later SAVE requests will write the expanded playlist, not the
                                // one that was loaded.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_EXTRA, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so clients get EXPANDED
                            // before SAVED or a save error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else { //expandedPlaylist is null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                            return;
                        }
                    }

                } else {
                    /**
                     * Step 3 - save the current playlist.
                     */
                    if (SAVE_ACTION.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                        // This saves whatever playlist is currently stored. A null playlist or
                        // filename ends in ERROR_SAVING.
                        savePlaylist(loadedPlaylist, saveFilename);
                    } else if (CANCEL_ACTION.equals(action)) {
                        // cancelling is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * A null playlist, a missing or empty filename, or an IOException all end in ERROR_SAVING plus
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST).
                        addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME_EXTRA, saveFilename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //if it's a cancel intent, cancel any current playlist tasks first
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels the loader and expander
            // again.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets status locally and also saves to the SharedPreferences
     * using the filename com.mivorio.dev712412.app759186.Audio275068.PlaylistManager, and sets
     * key STATUS to status.name()
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // This preferences name must match the one in readStatus.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275068.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus called from another component right
                // after this sees the new value. The stored status persists across process
                // restarts.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST).
                addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads a playlist
     *
     * @param filename the filename of the playlist
     * @param maxAge   the max age in millisecs
     * @return a loaded playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The time is taken before loading, so the age is measured from the start of the request.
        long currentTime = System.currentTimeMillis();
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                storage.open(this, filename);

                /**
                 * check if the loader was cancelled or failed while loading the playlist
                 */
                if (storage.isCancelled() || storage.hasFailed()) {
                    // This returns null; a failure sets ERROR_LOADING, and the caller's cancel
                    // check decides which broadcast is sent.
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, with maxAge 86,400,000 and a timestamp written 90,000,000 ms ago,
                // elapsed exceeds maxAge and the playlist is STALE.
                long elapsed = currentTime - storage.timestamp;
                //check if the playlist is too old to load
                //don't check if maxAge <= 0
                if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null; //playlist too old to use, return null
                }

                // The playlist is read only after the age check, so a stale file is never parsed.
                playlist = storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; it maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return the current status of the service
     *
     * @param context a Context used to read the SharedPreferences
     * @return the current service status or UNKNOWN if it can't be retrieved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275068.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return Audio275068_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio275068_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

}
