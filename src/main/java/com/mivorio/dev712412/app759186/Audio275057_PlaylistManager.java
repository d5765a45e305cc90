/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus that is kept in memory and also written to private
 * SharedPreferences, so other components can query it through the static helpers. Outcomes are
 * announced through LocalBroadcastManager. A successfully loaded or expanded playlist is stored in
 * a static field that outlives the service instance. Cancel intents are handled in onStartCommand
 * on the main thread, where volatile flags are set and the active loader or expander is stopped;
 * onHandleIntent checks those markers after its work and discards cancelled results.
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

public class Audio275057_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.action.LOAD";
    /**
     * Public so other components can build a cancel intent; its effect happens in onStartCommand
     * before it is queued.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.action.SAVE";

    /**
     * Status is stored in this preferences file under PREF_STATUS as the enum constant's name().
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers learn which failure
     * occurred.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them; each is
     * tagged with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275057.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand when a cancel intent arrives.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives the service instance; replaced only after a successful,
     * uncancelled load or a successful expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio275057_PlaylistManager()
    {
        super("Audio275057_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
     * onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, and every null outcome except
     * cancel leaves a status that says why; on success it sets FRESH and notifies AudioService
     * before returning.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        Playlist result = null;

        // Stored in the field before open so a cancel arriving on the main thread can mark this
        // loader cancelled mid-read.
        playlistFile = new Playlist.PlaylistLoader();
        try
        {
            if (playlistFile != null)
            {
                // Taken before open, so the age is measured from when this load started.
                long nowMillis = System.currentTimeMillis();

                playlistFile.open(this, fileName);

                // On cancel this returns null without setting a status, and the caller checks the
                // cancel state afterwards. On error it returns null with ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    if (!playlistFile.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // A max age of zero or less disables the staleness check.
                long ageMillis = nowMillis - playlistFile.timestamp;
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = playlistFile.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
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

        return result;
    }

    /**
     * Static so other components can read the status without talking to the service; returns
     * UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                String statusValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusValue);
            }
        }

        return result;
    }

    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio275057_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a loader and stores it in playlistFile, so that onDestroy sees SAVING
     * and lets the write finish.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        // An empty or null name, or no playlist, fails at once; the error broadcast then includes
        // the file name only when it is not null.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, fileName);

                    // SAVED is written before the broadcast so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is in place before any broadcast that
     * follows this call.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so setStatus must run first; every call site in
     * this service does so.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These read the persisted value, not the in-memory field, so they work from any component
     * with a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because onHandleIntent, which sends every broadcast, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; loading and expanding are cancelled.

        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is stopped through cancel(), whereas the loader above is stopped by setting
        // its state directly.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService runs one intent at a time on its worker, so load, expand and save never
        // overlap; cancel intents also reach here and do nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Written first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, i.e. one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist result = loadPlaylist(fileName, maxAge);
                    // Checked after the load because cancellation arrives on the main thread
                    // during it; if any of the three markers is set, the result is discarded and
                    // reported as CANCELLED_LOADING.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
                    {
                        if (result != null)
                        {
                            if (result != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // EXTRA_STATUS holds whatever status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion starts from the static currentPlaylist; if there is none, the result
                // is ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null)
                {
                    String playlistId = oldPlaylist.id;

                    // These ids name four parallel string-array resources: file names, titles,
                    // descriptions and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a file name of "" disables saving even if the extra is true; a null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived while earlier intents were running stops the expansion
                    // here, before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so a cancel from
                            // onStartCommand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                                    oldPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The id and title go to the constructor; the remaining metadata
                                // is copied from the old playlist.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.artworkUrl = oldPlaylist.artworkUrl;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.version = oldPlaylist.version;
                                newPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes)
                                                              .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is discarded and currentPlaylist is left unchanged.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        // expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before currentPlaylist is replaced with the expanded playlist.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs inline on the same worker, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, fileName);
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
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static currentPlaylist, so a save requested before any playlist is
                // loaded ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect even while
     * the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // After stopSelf, onDestroy also runs its own cancellation of a pending or running
            // loader and expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
