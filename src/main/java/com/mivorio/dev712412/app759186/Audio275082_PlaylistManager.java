/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. The intent
 * action picks the branch in onHandleIntent. Each step records a PlaylistStatus in the volatile
 * status field and in a private SharedPreferences file, so the static helpers such as getStatus
 * can be queried without a service instance. The playlist lives in the static currentPlaylist
 * field, and EXPAND and SAVE read it from there rather than from the intent, so a successful LOAD
 * or setCurrentPlaylist must come first, otherwise they end in ERROR_EXPANDING or ERROR_SAVING.
 * Results go out as local broadcasts under the broadcast prefix, and failures go through
 * broadcastError with the status name attached.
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

public class Audio275082_PlaylistManager extends IntentService
{
    /**
     * Base for every action name here; getActionPrefix hands it to callers that build intents.
     */
    private static final String ACTION_PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev712412.app759186.Audio275082.PlaylistManager.";
    /**
     * Every result broadcast uses this prefix, including the ERROR action assembled in
     * broadcastError.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.";
    // extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev712412.app759186.PlaylistManager.";

    // use to cancel the loading etc. at runtime
    private volatile boolean                    cancelled;

    // use to save/load the Shared Preferences
    private static final String SHARED_PREF_FILENAME = "com.mivorio.dev712412.app759186.Audio275082.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name() and from which getStatus parses it
     * back with valueOf.
     */
    private static final String SP_STATUS = "STATUS";
    /**
     * Mirrors the value last passed to setStatus; onDestroy and broadcastError read it, and the
     * NOT_LOADED broadcast sends its name.
     */
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; volatile so onStartCommand and onDestroy on the main
     * thread see the instance the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader    loader;
    /**
     * Created per expand; the main thread may call cancel() on it while the worker runs expand().
     */
    private volatile Playlist.PlaylistExpander  expander;

    // stores the current playlist
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast path depends on it, so nothing may broadcast before
     * onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    // the following are all used by an xternal caller to start this service
    private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    /**
     * EXTRA_FILENAME, EXTRA_EXPAND_FILENAME and EXTRA_SAVE_FILENAME all resolve to the same key, so a
     * filename stored under any one of them is read by the others.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    /**
     * The four RES_ID extras name string-array resources that are read in parallel and passed to
     * the expander.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_EXPAND_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILENAME";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carried by the LOADED and EXPANDED broadcasts and, when known, by ERROR broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

    private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    private static final String EXTRA_SAVE_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILENAME";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

    /**
     * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.STATUS";

    public Audio275082_PlaylistManager()
    {
        // The string becomes the name of the IntentService worker thread.
        super("Audio275082_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so a playlist loaded this way is never
     * rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio275082_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // no max age
        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any run of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is missing; valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS))
        {
            String status = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    // returns the prefix to use when constructing a broadcast intent
    public static String getActionPrefix()
    {
        return ACTION_PREFIX_PLAYLIST_MANAGER;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked CANCELLED directly; while SAVING, the loader
        // field holds the save loader, so it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can flag a
        // job that onHandleIntent is running right now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // The cancel intent is still passed to super and queued; its onHandleIntent branch
            // does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // perform loading on current thread (this is already a background thread)
            setStatus(PlaylistStatus.LOADING);  // saved in SharedPreferences
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to DateUtils.DAY_IN_MILLIS (86,400,000 ms) only when the extra is
            // missing; createLoadIntent always sets 0.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                Intent i;
                // Cancellation is checked only after loadPlaylist returns, through the service
                // flag and both worker objects.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // notify the caller
                    if (playlist != null) {
                        i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed or cancelled load
                        // keeps the previous playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // failed loading the playlist
                    i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries whatever status loadPlaylist left. That is STALE, NOT_FOUND or
                    // ERROR_LOADING; or FRESH if read returned null.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else
            {
                // The broadcast carries ERROR_LOADING and whatever filename was given, which may
                // be null.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // perform expanding on current thread (this is already a background thread)
            setStatus(PlaylistStatus.EXPANDING);  // saved in SharedPreferences
            // load resources from the resource ids

            Playlist playlist, unxpandedPlaylist = currentPlaylist;
            // Captured before expansion so error broadcasts can name the original playlist id.
            String playlistId = (unxpandedPlaylist != null ? unxpandedPlaylist.id : null);
            if (unxpandedPlaylist != null)
            {
                // Missing resource-id extras default to 0; Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_EXPAND_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any expansion work; returns early with CANCELLED_EXPANDING and
                // the playlist id.
                if (cancelled)
                {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unxpandedPlaylist != null ? unxpandedPlaylist.id : null);
                    return;
                }
                else if (unxpandedPlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from id and title; the lines below copy track,
                        // position, shuffle and repeat so playback state survives expansion.
                        expander = new Playlist.PlaylistExpander(unxpandedPlaylist.id, unxpandedPlaylist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);

                            // initialise the Expander
                            expander.currentTrack = unxpandedPlaylist.currentTrack;
                            expander.currentPosition = unxpandedPlaylist.currentPosition;
                            expander.shuffleMode = unxpandedPlaylist.shuffleMode;
                            expander.repeatMode = unxpandedPlaylist.repeatMode;

                            // Produces a new Playlist; unxpandedPlaylist is left as is and is what
                            // AudioService is told about below.
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;

                // check whether we were cancelled while expanding
                if (expander != null && expander.isCancelled())
                {
                    // A cancel that arrives during expand() overrides any playlist it may have
                    // returned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(unxpandedPlaylist);

                    Intent i;
                    // notify the caller
                    if (playlist != null)
                    {
                        i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist here means a later SAVE writes the expanded
                        // playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // save playlist (if option is set)
                    if (saveAfterExpanding)
                    {
                        // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // Reached when no current playlist exists, so the error names neither file nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // perform saving on current thread (this is already a background thread)
            setStatus(PlaylistStatus.SAVING);  // saved in SharedPreferences

            // Saves whatever currentPlaylist holds when this intent is handled, not when it was
            // sent.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // handled in onStartCommand()
        }
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Each of
     * these cases sets its own status, except a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;

        // Assigning the field before open() lets onStartCommand cancel this exact loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open(), so the time spent opening is not counted toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: now 5,000,000 and timestamp 3,000,000 give age 2,000,000, which is
                    // fresh for one day; a timestamp later than now gives a negative age and is
                    // also treated as stale.
                    long playlistAge = (now - loader.timestamp);
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // FRESH is set even if readPlaylist returns null, and
                    // AudioService.onPlaylistLoaded receives that null.
                    result = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);

                    return result;
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // update SharedPreferences
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the load loader in the shared field; together with status
            // SAVING this keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    // update SharedPreferences
                    setStatus(PlaylistStatus.SAVED);

                    // notify the caller
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    // update SharedPreferences
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            // update SharedPreferences
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the preferences are written; commit() writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(SP_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        // The ERROR action is built inline as the broadcast prefix plus "ERROR".
        i.setAction(ACTION_PREFIX_BROADCAST + "ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Static access lets other components read or replace the playlist that EXPAND and SAVE
     * operate on.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
