/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field
 * and, through setStatus, in private SharedPreferences, so other components can check progress
 * with the static getStatus helpers without binding to the service. A loaded or expanded playlist
 * becomes the static currentPlaylist, which an expand reads as its source and a save writes out. A
 * cancel is handled in onStartCommand on the main thread, where it flags the running loader or
 * expander while onHandleIntent is still busy; the queued cancel intent then does nothing.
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

public class Audio275083_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; a successful load or expand sets it, and
     * ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile lets them see the latest loader when cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand when a cancel arrives, and checked by the load and expand branches
     * after their work.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio275083_PlaylistManager()
    {
        super("Audio275083_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String playlistFile)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio275083_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0 /* max age */);
        return intent;
    }

    /**
     * Returns null when open was cancelled or failed, when the file is stale, missing or
     * unreadable. Each case sets its own status, except the cancel-on-open path, which leaves the
     * status as it was.
     */
    private Playlist loadPlaylist(final String playlistFile, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before open, so the age below is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFile);
                // A cancel from onStartCommand can change the loader state during open; returning
                // here means a cancelled load never reads a playlist.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with the 24-hour default of 86,400,000 ms and a file stamped 25 hours
                // earlier, loadAge is 90,000,000, which is over the limit and gives STALE; a
                // timestamp later than now gives a negative age and is also stale.
                long loadAge = now - loader.timestamp;
                if (maxAgeMillis > 0)
                {
                    if (loadAge < 0 || loadAge > maxAgeMillis)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ignore)
            {
                // A missing file ends as NOT_FOUND, not ERROR_LOADING; this catch has to stay
                // above the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // If the key is absent, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp && sp.contains(KEY_STATUS))
        {
            // valueOf needs an exact constant name; setStatus stores name(), so the values it
            // writes come back unchanged.
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, and so does an IOException from save; only a finished save returns early
     * with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and broadcastError then leaves the filename extra out.
        broadcastError(filename, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                if (null != filename && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal overrides the load result, even when a playlist was read,
                    // and is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent callback = new Intent();
                            callback.setAction(BROADCAST_PLAYLIST_LOADED);
                            callback.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success; a failed load keeps the
                            // previous playlist.
                            currentPlaylist = playlist;
                            callback.putExtra(EXTRA_FILENAME, filename);
                            callback.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(callback);
                        }
                    }
                    else
                    {
                        Intent callback = new Intent();
                        callback.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        callback.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        callback.putExtra(EXTRA_STATUS, status.name());
                        callback.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(callback);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String resultPlaylistId = null;
                Playlist dst = null;
                // The source is whatever the last load or expand stored; if there is none, the
                // request fails as ERROR_EXPANDING with no playlist id.
                Playlist src = currentPlaylist;
                if (src != null)
                {
                    resultPlaylistId = src.id;
                    // Each id is 0 when its extra is absent; all four must name string-array
                    // resources for the getStringArray calls below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving then depends only on the
                    // extra, and savePlaylist rejects the null name with ERROR_SAVING; an empty
                    // filename turns saving off.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        dst = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    }
                    else if (src != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The expanded playlist takes these four fields from the source
                                // playlist, not from the resource arrays.
                                expander.artist = src.artist;
                                expander.artwork = src.artwork;
                                expander.album = src.album;
                                expander.genre = src.genre;
                                dst = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards dst even
                    // when it was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    }
                    if (dst != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives src, and is called before currentPlaylist switches
                        // to dst.
                        AudioService.onPlaylistExpanded(src);
                        if (dst != null)
                        {
                            Intent callback = new Intent();
                            callback.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            callback.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = dst;
                            callback.putExtra(EXTRA_PLAYLIST_ID, dst.id);
                            broadcastManager.sendBroadcast(callback);
                        }
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // after an expand-and-save the stored status is a save status, not
                        // EXPANDED.
                        if (save)
                        {
                            savePlaylist(dst, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, resultPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, resultPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist is null, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand already applied the cancel, so once the intent comes off the
                // queue there is nothing left to do.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach a load or
            // expansion that is occupying the worker thread.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (null != ed)
            {
                ed.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent callback = new Intent();
        callback.setAction(BROADCAST_ERROR);
        callback.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first; each caller here does.
        callback.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            callback.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            callback.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(callback);
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.";
    }

    /**
     * Static fields initialize in textual order, so this must stay above every constant that
     * concatenates it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Built separately from ACTION_PREFIX, so the extra keys do not follow changes to the action
     * prefix.
     */
    final static String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions add a "broadcast." segment to the action prefix, so BROADCAST_ERROR is
     * ACTION_PREFIX + "broadcast.ERROR".
     */
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * This is the action prefix without its trailing dot, e.g.
     * "com.mivorio.dev712412.app759186.Audio275083.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String KEY_STATUS = "STATUS";
}
