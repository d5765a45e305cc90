/*
 * Runs playlist load, save and expand requests on a background worker and reports each outcome
 * through local broadcasts. onHandleIntent picks the work by action: LOAD reads a file through
 * loadPlaylist and checks its age, EXPAND builds a larger playlist from string-array resources,
 * and SAVE writes a playlist through savePlaylist. The loaded or expanded playlist is kept in a
 * static field, so SAVE and EXPAND act on whatever the last successful LOAD or EXPAND stored, and
 * LOAD must come first. Each step records its PlaylistStatus through setStatus, which also
 * persists it so the static is…Expanding helpers can read it from other components. ACTION_CANCEL
 * is handled on the main thread in onStartCommand and reaches the worker through volatile fields.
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
 * IntentService queues intents and handles them one at a time on a single worker thread, so a
 * load, save and expand never overlap each other; only onStartCommand and onDestroy run on the
 * main thread.
 */
public class Audio275111_PlaylistManager extends IntentService {

    /**
     * All action names start with getActionPrefix(); ACTION_CANCEL is acted on in onStartCommand
     * rather than in the worker queue.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
     * with getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

    /**
     * Each outcome is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process see it; NOT_LOADED and ERROR also carry EXTRA_STATUS with the status name.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Current step, written only through setStatus so the persisted copy matches; volatile because
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL on the main thread and read by the worker after a load finishes and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Last loader created by loadPlaylist or savePlaylist, kept so onStartCommand and onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The ACTION_ and BROADCAST_ strings all begin with this value, while the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275111.PlaylistManager.";
    }

    public Audio275111_PlaylistManager() {
        super("Audio275111_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because it needs a Context; every broadcast sent below relies on this
        // having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled, except while status is SAVING, so a
        // save started by savePlaylist is allowed to finish writing.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent; stopSelf then leads to onDestroy. The cancel
     * intent is still passed to super and queued, but onHandleIntent matches no branch for it and
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop loading/expanding
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit is one day; a value of 0 or less skips the age check
                // in loadPlaylist.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING, and the error broadcast
                // has no filename extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // The result is dropped if a cancel arrived from any source during loading,
                    // including an expander left from an earlier EXPAND, even when a playlist was
                    // read.
                    if (!cancelled &&
                            (fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Notify interested parties
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getSharedPlaylist on this event gets the new playlist.
                                setSharedPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);

                            }
                        } else {
                            // A null playlist without cancellation leaves whatever status
                            // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, and
                            // EXTRA_STATUS tells receivers which one.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // In every failure path setStatus runs before broadcastError, because the
                        // broadcast reads the status field.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Acts on the playlist last stored by LOAD or EXPAND; if none is stored, or the
                // filename is null or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = getSharedPlaylist();
                final String originalPlaylistID = originalPlaylist != null ? originalPlaylist.id : null;
                if (originalPlaylist != null) {
                    // Each resource id reads as 0 when its extra is missing, and all four arrays
                    // are read below, so callers are expected to supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test: with the flag set, savePlaylist is
                    // called with null and ends in ERROR_SAVING, and only an empty string turns
                    // saving off.
                    final boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the original id and title and copies current
                            // track, repeat mode, shuffle mode and position, so the expanded
                            // playlist starts with the original's playback state.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResid);
                                expander.currentTrack = originalPlaylist.currentTrack;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.position = originalPlaylist.position;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because ACTION_CANCEL may call
                    // expander.cancel() from the main thread while expansion runs; a cancelled
                    // result is dropped even if build() returned one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the original playlist, before the shared field is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null) {
                            // Notify interested parties
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs after the expanded broadcast, so status goes from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    }
                } else {
                    // No playlist has been stored by a LOAD or EXPAND, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Writes through a new loader wrapping the playlist and broadcasts SAVED with the filename on
     * success; invalid arguments and an IOException both fall through to ERROR_SAVING. The new
     * loader replaces fileLoader, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                if (fileLoader != null) {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Ignore and fall through to error below.
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the file opens and is fresh enough; any other outcome returns
     * null and leaves the reason in status. Example: with a one-day limit of 86,400,000 ms and a
     * file stamped two days before the start time, currentAge is about 172,800,000 ms, so status
     * becomes STALE and nothing is read; a timestamp later than the start time gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename,  long maxAgeInMilliSecs) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The start time is taken before open, so the age is measured from the request
                // rather than after the file I/O.
                final long currentStartTime = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // A loader cancelled during open that has not failed leaves status at LOADING;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    final long currentAge = currentStartTime - fileLoader.timestamp;

                    if (maxAgeInMilliSecs <= 0 || // No age - don't check
                            (currentAge >= 0 && currentAge <= maxAgeInMilliSecs)) {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh loads, before onHandleIntent
                        // stores and broadcasts the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends ERROR with the current status name; the filename and id extras are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistID) {
        // Notify interested parties
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Updates the field and persists the name under STATUS with commit(), which writes
     * synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store in shared preferences
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275111.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275111.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                readStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return readStatus;
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age
     * limit, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String file) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio275111_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0 means 'don't check'
        return intent;
    }

    /**
     * Passes a playlist from one intent to the next: LOAD and EXPAND write it, and SAVE and EXPAND
     * read it.
     */
    private static Playlist sharedPlaylist = null;
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    static void setSharedPlaylist(Playlist loadedPlaylist) {
        sharedPlaylist = loadedPlaylist;
    }
    /**
     * These helpers read the persisted status rather than the field, so callers need no running
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
