/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * step as a status in both a field and private SharedPreferences, and reports results through
 * local broadcasts. onHandleIntent picks a path from the intent action: load reads a file through
 * a PlaylistLoader and checks its age, expand builds a new playlist from resource string arrays on
 * top of the static current playlist, and save writes the current playlist to a file. A successful
 * load or expand replaces the static current playlist. Cancel intents are handled in
 * onStartCommand, which sets flags that the worker checks after each step.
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

public class Audio275115_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed instance
     * for as long as the process lives; expand and save read it, and load and expand replace it.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent, then checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcasts read their status extra
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio275115_PlaylistManager() {
        super("Audio275115_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @param context
     * @param playlistFileName
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Explicit intent with no data URI, aimed at this service so that onHandleIntent takes the
        // load branch.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio275115_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, playlistFileName);
        // A maximum age of 0 ms disables the staleness check.
        intent.putExtra(PLAYLIST_MAX_AGE_MS_KEY, (long) 0);
        return intent;
    }

    /**
     * Returns null when reading is cancelled or fails, the file is missing, an IOException occurs,
     * or the playlist is stale. After a cancelled read the status stays as the caller left it, and
     * a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMS) {

        Playlist playlist = null;
        // Assigned to the field before reading starts so that a cancel intent or onDestroy can
        // mark this loader as cancelled while the read is in progress.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Taken before open so the playlist's age is measured from the start of the read.
                long currentTimestamp = System.currentTimeMillis();
                loader.open(this, playlistFileName);
                // Stop if reading was cancelled or failed.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancellation the status stays as LOADING, set by onHandleIntent, and
                // onHandleIntent then reports the cancel.
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                // Now see if the freshly loaded playlist isn't too old to play:
                long timestampAge = currentTimestamp - loader.timestamp;
                // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms
                // ago has an age above the limit, so it is marked STALE and null is returned. A
                // timestamp in the future gives a negative age, which is also stale. A limit of 0
                // skips both checks.
                if (0 < maxPlaylistAgeMS && (0 > timestampAge || maxPlaylistAgeMS < timestampAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    // FRESH is committed before AudioService is notified, so code it triggers that
                    // polls the status already sees the result.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file maps to NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Only setStatus writes this key, storing enum
     * names that valueOf turns back into constants; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        String statusString;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (null != prefs && prefs.contains(STATUS_KEY)) {
            statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusString);
        }

        return retval;
    }

    /**
     * Same prefix that the action and broadcast constants spell out in full.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later expand and save intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save falls through to the same error path. Only a successful
     * save returns early, after SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {

        if (null != playlist && null != playlistFileName && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, so onDestroy sees it; onDestroy leaves it running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PLAYLIST_FILENAME_KEY, playlistFileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError leaves out the filename extra when the filename is null.
        broadcastError(playlistFileName, null);

    }

    /**
     * The field is updated first, then the preference is written with commit, which returns only
     * after the write. Components polling readStatus therefore see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (null != prefs) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (null != prefsEd) {
                prefsEd.putString(STATUS_KEY, newStatus.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened. Null arguments are left out rather than sent as null extras.
     */
    private void broadcastError(String playlistFileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS_KEY, status.name());
        if (null != playlistFileName) intent.putExtra(PLAYLIST_FILENAME_KEY, playlistFileName);
        if (null != playlistId) intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status is read from preferences, so these checks need no running service instance. The
     * value is whatever setStatus last stored, even after the service has ended.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (PlaylistStatus.EXPANDING == readStatus(context));

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not cancelled, so a save in progress can finish. An active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader &&
                    (loader.isPending() || loader.isRunning())) {

                // Cancels by setting the loader's state directly; the loader's isCancelled then
                // reports it.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            }
        }
        if (null != expander &&
                (expander.isPending() || expander.isRunning())) {

            expander.cancel();

        }

        super.onDestroy();
    }

    /**
     * onHandleIntent and onStartCommand compare these with equals to choose a branch.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_FILENAME_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MS_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_STATUS_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";

    private static final String TRACK_FILES_RES_ID_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TITLES_RES_ID_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_EXPANDED_PLAYLIST_AFTER_EXPANDING_KEY = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when the intent has no save-after-expanding extra, so an expansion is not saved unless
     * asked.
     */
    private static final boolean SAVE_EXPANDED_PLAYLIST_AFTER_EXPANDING_DEFAULT = false;

    /**
     * Name of the private preferences file; STATUS_KEY holds the name of the enum constant.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275115.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Set before validation so pollers see LOADING as soon as the intent is being
                // handled.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
                // Defaults to one day.
                final long maxPlaylistAgeMS = intent.getLongExtra(PLAYLIST_MAX_AGE_MS_KEY, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                Intent sendIntent;

                // A missing or empty filename fails before any read: ERROR_LOADING is set and an
                // error broadcast is sent.
                if (null == playlistFileName || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMS);
                // Cancellation is checked after the load. If any of the three flags is set, the
                // status becomes CANCELLED_LOADING, replacing whatever loadPlaylist set, and an
                // error broadcast is sent instead of the not-loaded one.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }


                if (null == playlist) {

                    sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist, so
                    // receivers learn why nothing was loaded.
                    sendIntent.putExtra(PLAYLIST_STATUS_KEY, status.name());
                    sendIntent.putExtra(PLAYLIST_FILENAME_KEY, playlistFileName);
                    broadcastManager.sendBroadcast(sendIntent);

                } else {

                    if (null != playlist) {
                        sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;

                        sendIntent.putExtra(PLAYLIST_FILENAME_KEY, playlistFileName);
                        sendIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);

                        broadcastManager.sendBroadcast(sendIntent);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a later setCurrentPlaylist does not change
                // this expansion partway through.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (null != basePlaylist) {
                    String playlistId = basePlaylist.id;
                    // An absent id extra yields 0, which is not a valid resource id;
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(TRACK_FILES_RES_ID_KEY, 0);
                    final int titlesResId = intent.getIntExtra(TRACK_TITLES_RES_ID_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(TRACK_DESCRIPTIONS_RES_ID_KEY, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    final String playlistFileName = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
                    // A null filename does not equal the empty string, so it can pass this check;
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean savePlaylist = !("".equals(playlistFileName)) &&
                            intent.getBooleanExtra(SAVE_EXPANDED_PLAYLIST_AFTER_EXPANDING_KEY,
                                    SAVE_EXPANDED_PLAYLIST_AFTER_EXPANDING_DEFAULT);

                    // A cancel received before this intent began stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (null != basePlaylist) {
                        // Load the various string arrays, setup the expansion, expand, save the result,
                        // then set the default playlist to the result:
                        Resources resources = this.getResources();
                        if (null != resources) {
                            String[] filenameStrings = null;
                            String[] titleStrings = null;
                            String[] descriptionStrings = null;
                            String[] typeStrings = null;
                            // Assigned to the field before the arrays are read so a cancel can
                            // reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (null != expander) {
                                filenameStrings = resources.getStringArray(filesResId);
                                titleStrings = resources.getStringArray(titlesResId);
                                descriptionStrings = resources.getStringArray(descriptionsResId);
                                typeStrings = resources.getStringArray(typesResId);
                                // The expanded playlist takes its metadata from the base playlist;
                                // only the track arrays come from resources.
                                expander.artist = basePlaylist.artist;
                                expander.artworkUrl = basePlaylist.artworkUrl;
                                expander.album = basePlaylist.album;
                                expander.genre = basePlaylist.genre;
                                expandedPlaylist = expander.expand(filenameStrings, titleStrings, descriptionStrings, typeStrings).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the base playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (null != expandedPlaylist) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;

                            sendIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(sendIntent);
                        }
                        // Runs after the expanded broadcast, and savePlaylist overwrites EXPANDED
                        // with SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) savePlaylist(expandedPlaylist, playlistFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries no filename or
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // savePlaylist sets SAVING again if its inputs are valid; a null current playlist
                // goes to its error path.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playListFileName = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
                savePlaylist(playlist, playListFileName);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, so a cancel reaches the loader and
        // expander while the worker is still busy. The intent is still passed to super, and the
        // ACTION_CANCEL branch in onHandleIntent does nothing with it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
