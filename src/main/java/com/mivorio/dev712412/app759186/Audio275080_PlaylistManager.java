/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static isExpanding-style helpers can read progress through readStatus without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save intents act on, so those need a prior load or setCurrentPlaylist. Cancel intents
 * act at once in onStartCommand on the main thread by flagging the running loader or expander, and
 * onDestroy does the same for unfinished work.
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

public class Audio275080_PlaylistManager extends IntentService
{

    /**
     * Actions handled in onHandleIntent; onStartCommand also checks ACTION_CANCEL before the
     * intent is queued.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.action.SAVE";
    
    /**
     * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered
     * in this process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID  = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Name of the private preferences file, which holds just the STATUS key written by setStatus.
     */
    private static final String PREFERENCES = "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; load and expand write it, expand and save read
     * it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    
    /**
     * Broadcasts copy this field into EXTRA_STATUS, so setStatus has to run before a broadcast is
     * built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Hold the job in progress so the main thread can cancel it from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    
    public Audio275080_PlaylistManager()
    {
        super("Audio275080_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted; an intent without this extra would get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the file's header is neither cancelled nor failed and its age
     * fits maxAgeMillis; stale, missing, failed or cancelled files give null with the matching
     * status. For example, with maxAgeMillis of 86,400,000 and a file saved 7,200,000 ms ago the
     * body is read and the status becomes FRESH, while a timestamp later than now gives a negative
     * age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
    
        if (playlistFile != null)
        {
            try
            {
                // The current time is taken before the header is opened; age is measured against
                // it.
                long timestamp = System.currentTimeMillis();
            
                playlistFile.open(this, filename);
            
                // On a cancelled header, no status is set here, so it stays at whatever the caller
                // set (LOADING from onHandleIntent); a failed header sets ERROR_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed()))
                {
                    long age = timestamp - playlistFile.timestamp;            
                        
                    // maxAgeMillis of zero or less accepts any age, including a negative one.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
                    {    
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist); 
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed())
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
        
        return playlist;
    }
    
    /**
     * Gives UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = 
            contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(STATUS))
        {
            String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    /**
     * Common prefix of the ACTION_ and BROADCAST_ names; the EXTRA_ keys lack the Audio275080
     * segment and do not start with it.
     */
    public static String actionPrefix()
    {
        return "com.mivorio.dev712412.app759186.Audio275080.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything; otherwise the status goes SAVING, then SAVED with a saved
     * broadcast, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy leaves the loader's state alone, so a save is not
        // marked cancelled on shutdown.
        setStatus(PlaylistStatus.SAVING);
    
        playlistFile = new Playlist.PlaylistLoader(playlist);
    
        if (playlistFile != null)
        {
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);            
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);                    
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
    
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }
    
    /**
     * Null filename or playlistId are left out of the intent rather than put as null extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);        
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
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        
        if (status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        
        return expanding;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, so both report true during an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean playlistLoadingOrExpanding = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        
        if ((status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING))
        {
            playlistLoadingOrExpanding = true;
        }
        
        return playlistLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean savingOrExpanding = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        
        if ((status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING))
        {
            savingOrExpanding = true;
        }
        
        return savingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();        
        // onCreate runs before any start command reaches the worker, so broadcastManager is set
        // before onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);                
    }

    @Override
    public void onDestroy()
    {
        // A running loader is marked cancelled unless a save is underway; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            // Stop a pending or running load unless a save is in progress.
            if ((playlistFile != null) && 
                (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called on the worker thread for each queued intent in turn, so jobs never overlap within
        // one service instance.
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))          
            {
                // LOADING is stored before the filename is checked, so an empty or null name moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0 to disable it.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation wins over any result: even a playlist that was read is not
                    // stored in currentPlaylist.
                    if (cancelled || 
                        ((playlistFile != null) && playlistFile.isCancelled()) || 
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist == null)
                    {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                    
                        // Stored so that later expand and save intents act on this playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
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
                // EXPANDING is stored first, so a missing current playlist moves the status on to
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps this branch on one playlist even if setCurrentPlaylist runs
                // meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;
                Resources res = null;
                
                // Resource ids of four string arrays, handed to expand in the order files, titles,
                // descriptions, track types.
                final int filesArrayResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                
                final int titlesArrayResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsArrayResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesArrayResId  =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpansion = 
                    !("".equals(filename)) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before an expander exists, so a cancel that arrived earlier skips the
                // resource reads.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (((res = getResources()) != null) &&
                        ((expander = 
                            new Playlist.PlaylistExpander(playlist.id, 
                                                    playlist.title)) != null))
                {
                    String[] files = res.getStringArray(filesArrayResId);
                    String[] titles = res.getStringArray(titlesArrayResId);
                    String[] descriptions = res.getStringArray(descriptionsArrayResId);
                    String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                    
                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;
                    expander.author = playlist.author;
                    expander.linkUrl = playlist.linkUrl;
                    
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                
                // A cancelled expander overrides any result, so a partly built playlist is not
                // published.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    // Status and AudioService are updated before the broadcast, and
                    // currentPlaylist is replaced by the expanded copy.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs on this same worker thread, moving the status from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpansion)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals((action)))
            {
                // For a null current playlist or missing filename savePlaylist changes this to
                // ERROR_SAVING straight away.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job now
     * instead of waiting behind it; the cancel intent is still passed to super and later reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
        
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
            
                if (playlistFile != null)
                {
                    // The loader is cancelled by setting its state directly, as onDestroy does.
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }

                // Asks for the service to stop; onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }
    
        return super.onStartCommand(intent, flags, startId);
    }
    
}
