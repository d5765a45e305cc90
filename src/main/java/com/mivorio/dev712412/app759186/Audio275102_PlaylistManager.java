/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, while
 * cancel requests are acted on as soon as they arrive on the main thread. Each job records its
 * progress through setStatus, which keeps the status both in a field and in shared preferences, so
 * the static readStatus helpers can query it from any Context without binding to the service. A
 * successful load or expand is stored in the static currentPlaylist, and expand and save take that
 * playlist as their input, so a load must have succeeded first. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the failed status.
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

public class Audio275102_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Extra keys are fixed literals that do not use getPrefix(), so senders and receivers must use
     * these constants rather than build the names from the prefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILENAMES_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions are sent only through localBroadcastManager, so only receivers registered
     * in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * This preferences file holds a single key, the last status name written by setStatus.
     */
    private static final String PREF_NAME = "com.mivorio.dev712412.app759186.Audio275102.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The action and broadcast constants above call this method while the class is being
     * statically initialised; it returns a literal, so the order of initialisation does not
     * matter.
     */
    public static String getPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275102.PlaylistManager.";
    }

    // Last loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    // Text status, persists across instances of Service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used as the maximum age when a load intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static int MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Each job replaces these with a new loader or expander, and volatile lets onStartCommand and
     * onDestroy on the main thread see the one that is currently running so they can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio275102_PlaylistManager() {
        super("Audio275102_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, so the saved playlist is
     * read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio275102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);        
        return intent;
    }

    /**
     * Opens the file, rejects it as STALE when it is too old, and otherwise reads it and marks it
     * FRESH. The result is null on any rejection, failure or cancel, and in that case the status
     * tells onHandleIntent why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // For example, with the default maximum of 86,400,000 and a file stamped two
                    // days ago, age is 172,800,000, which exceeds the maximum, so the result is
                    // STALE and null. A timestamp in the future gives a negative age and is also
                    // STALE. With maxAgeMillisecs set to 0 the whole test is skipped.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch blocks only choose a status, and it is written once here, after the try.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                st = PlaylistStatus.valueOf(
                        prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return st;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any Context,
     * including one that has no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is static, so it is shared by every instance of the service and stays set after
     * the service is destroyed, as long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whatever is set here becomes the input of the next ACTION_EXPAND or ACTION_SAVE job.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Writes the playlist to the given file. On success it sets SAVED and broadcasts
     * BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all
     * end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The success broadcast carries only the filename, so receivers match it to the
                // file they asked to save.
                Intent notificationIntent = new Intent();            	
                notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notificationIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notificationIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through to the error case below
            }
        }
        // This point is reached both for invalid arguments and after a caught IOException, because
        // success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit(), which writes synchronously, so the new status can be read from preferences as
     * soon as this call returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name, which tells receivers which job failed
     * and how. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notificationIntent.putExtra(EXTRA_FILENAME, filename);                    
        }
        if (playlistId != null) {
            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);                    
        }
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any job starts, because every broadcast path goes through
        // localBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so an unfinished save is not marked cancelled
        // when the service stops.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: set LOADING, load the file, then broadcast one of three results: error on
            // cancel, loaded, or not loaded together with the reason.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The default of MAX_AGE_MILLISECS applies only when the extra is missing.
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MAX_AGE_MILLISECS);
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of the three cancel signals wins over a loaded playlist, so a
                    // cancelled load never replaces currentPlaylist.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent notificationIntent = new Intent();
                                notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only here, after a load that
                                // succeeded and was not cancelled.
                                currentPlaylist = pl;
                                notificationIntent.putExtra(
                                        EXTRA_FILENAME, filename);
                                notificationIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        pl.id);
                                localBroadcastManager
                                        .sendBroadcast(notificationIntent);
                            }
                            return;
                        } else {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            notificationIntent.putExtra(EXTRA_STATUS, status.name());
                            notificationIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                            localBroadcastManager
                                        .sendBroadcast(notificationIntent);
                            return;
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without opening
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: rebuild currentPlaylist from four resource string arrays, replace
                // currentPlaylist with the result, and save it afterwards if that was requested.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, so callers are
                    // expected to supply all four.
                    int filenameResId = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag to be set and a filename that is not empty.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expanding began stops the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the artist, genre, album and year are copied over before expand
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filenameResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                playlistExpander.artist = inputPlaylist.artist;
                                playlistExpander.genre = inputPlaylist.genre;
                                playlistExpander.album = inputPlaylist.album;
                                playlistExpander.year = inputPlaylist.year;
                                pl = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand takes priority over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        if (pl != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(notificationIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the moment this job runs.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
