/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast in CATEGORY_DEFAULT. Each job records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can query progress from any ContextWrapper without a service instance. A successful load stores
 * its result in the static currentPlaylist. Expand reads that playlist as input and replaces it
 * with its output, and save writes whatever it holds, so a playlist must be loaded or set before
 * expand or save can succeed. Cancel requests are handled in onStartCommand on the main thread,
 * where they flag the running loader or expander and stop the service.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for managing playlists.
 */
public class Audio275113_PlaylistManager extends IntentService
{
	/**
	 * Besides prefixing actions and broadcasts, this string names the preferences file: because it
	 * ends with '.', substring up to lastIndexOf('.') drops only that trailing dot.
	 */
	public static final String MANAGE_PLAYLIST_ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.";
	
    /**
     * ACTION_CANCEL is never matched in onHandleIntent; onStartCommand handles it so it takes
     * effect at once instead of waiting behind the running job.
     */
    private static final String ACTION_LOAD = MANAGE_PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = MANAGE_PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = MANAGE_PLAYLIST_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = MANAGE_PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Unlike the request extras above, these two keys are public because broadcast receivers read
     * them.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGE_PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = MANAGE_PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = MANAGE_PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = MANAGE_PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = MANAGE_PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the NOT_LOADED broadcast send this value, so setStatus has to run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each job replaces these; onStartCommand and onDestroy reach them from the main thread to
     * cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio275113_PlaylistManager() 
    {
        super("Audio275113_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, which only runs when maxAge > 0; an intent
     * without this extra falls back to 24 hours in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, not found, fails to read, or the store reports
     * cancel or error. On cancel the status stays as the caller left it; on error it becomes
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist result = null;
    	
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null)
    	{
			try 
			{
				// The time is taken before open, so time spent opening does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistStore.open(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge and the result is STALE; a negative age, meaning a timestamp
					// in the future, is also stale.
					long age = now - playlistStore.timestamp;
			    	if (maxAge > 0 && (age < 0 || age > maxAge))
			    	{
						setStatus(PlaylistStatus.STALE);
						result = null;
			    	}
			    	else
			    	{
			    		result = playlistStore.readPlaylist(this);

			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(result);
			    	}
				}
				else if (playlistStore.hasFailed())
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
    
    /**
     * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
     * been stored; valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxw)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences sp = ctxw.getSharedPreferences(MANAGE_PLAYLIST_ACTION_PREFIX.substring(0, MANAGE_PLAYLIST_ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS"))
	    	result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return result;
    }
    
    public static String getActionPrefix()
    {
    	return MANAGE_PLAYLIST_ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all fall through to
     * ERROR_SAVING plus an error broadcast; only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		// SAVING is set before the store is built so that onDestroy leaves an in-progress save
    		// alone.
    		setStatus(PlaylistStatus.SAVING);

    		playlistStore = new Playlist.PlaylistLoader(playlist);

    		if (playlistStore == null)
    			return;

    		try 
    		{
    			playlistStore.save(this, filename);
    			
    			setStatus(PlaylistStatus.SAVED);

    			Intent i = new Intent();
    	    	i.setAction(BROADCAST_PLAYLIST_SAVED);
    	    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	    	i.putExtra(EXTRA_FILENAME, filename);
    	    	broadcaster.sendBroadcast(i);
    	    	
    	    	return;
    		}
    		catch (IOException e) 
    		{	
    			e.printStackTrace();
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right afterwards
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	SharedPreferences sp = getSharedPreferences(MANAGE_PLAYLIST_ACTION_PREFIX.substring(0, MANAGE_PLAYLIST_ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
    	if (sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The current status name tells receivers which kind of failure occurred; a null filename or
     * playlist id is simply left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);

    	i.putExtra(EXTRA_STATUS, status.name());

    	if (filename != null)
    		i.putExtra(EXTRA_FILENAME, filename);
    	
    	if (playlistId != null)
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    	broadcaster.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() 
    {
    	return currentPlaylist;
    }
    
    /**
     * These predicates read the persisted status rather than the field, so they work from outside
     * the service.
     */
    static boolean isExpanding(ContextWrapper ctxw)
    {
    	return readStatus(ctxw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctxw)
    {
    	PlaylistStatus status = readStatus(ctxw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxw)
    {
    	PlaylistStatus status = readStatus(ctxw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    

	@Override
	public void onCreate() 
	{
		super.onCreate();
	    // Created here, before any intent is handled; every broadcast depends on it.
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not interrupted, but a pending or running load is marked cancelled;
		// the expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
        		Playlist playlist = null;

        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to 24 hours (86,400,000 ms) when the intent carries no max age.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
                    playlist = loadPlaylist(filename, maxAge);
            	
	            	// Cancellation is checked before the result, so a playlist that finished
	            	// loading alongside a cancel is discarded and reported as CANCELLED_LOADING.
	            	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
	    	    	{
        	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    		broadcastError(filename, null);
	    	    	}
	            	else if (playlist != null)
	            	{
	            		if (playlist != null)
	            		{
	            			Intent i = new Intent();
	            	    	i.setAction(BROADCAST_PLAYLIST_LOADED);
	            	    	i.addCategory(Intent.CATEGORY_DEFAULT);
	            	    	// currentPlaylist is replaced before the broadcast so that receivers
	            	    	// calling getCurrentPlaylist see the new playlist.
	            	    	currentPlaylist = playlist;
	            	    	i.putExtra(EXTRA_FILENAME, filename);
	            	    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            	    	broadcaster.sendBroadcast(i);
	            		}
	            	}
	            	else
	            	{
            	    	// A null result without cancellation carries its reason in the status,
            	    	// such as STALE, NOT_FOUND or ERROR_LOADING.
            	    	Intent i = new Intent();
            	    	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	    	i.addCategory(Intent.CATEGORY_DEFAULT);
            	    	i.putExtra(EXTRA_STATUS, status.name());
            	    	i.putExtra(EXTRA_FILENAME, filename);
            	    	broadcaster.sendBroadcast(i);
            		}
            	}
            } 
            else if (ACTION_EXPAND.equals(action))
            {
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist input = currentPlaylist;
        		Playlist output = null;
        		
        		if (input != null)
        		{
        			String inputPlaylistId = input.id;
        			
            		// All four resource ids are required: a missing extra reads as 0, and
            		// getStringArray throws Resources.NotFoundException for that id.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs the flag set and a non-empty filename; a null filename passes
            		// this test, and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, input.id);
	            		return;
	            	}
	            	else if (input != null)
	            	{
	            		Resources res = getResources();
	            		if (res != null)
	            		{
	                		// get metadata from resource for more friendly titles
	                		playlistExpander = new Playlist.PlaylistExpander(input.id, input.title);

	                		// expand it
	                		if (playlistExpander != null)
	                		{
	                			String[] files = res.getStringArray(filesResId);
	                			String[] titles = res.getStringArray(titlesResId);
	                			String[] descriptions = res.getStringArray(descriptionsResId);
	                			String[] trackTypes = res.getStringArray(trackTypesResId);

	                			playlistExpander.description = input.description;
		            			playlistExpander.imageUrl = input.imageUrl;
		            			playlistExpander.author = input.author;
		            			playlistExpander.category = input.category;
	                			output = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	            		}
	            	}
	            	
        			// The expander may be cancelled from the main thread during expand, so its
        			// flag is checked before using the output.
        			if (playlistExpander != null && playlistExpander.isCancelled())
        			{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, inputPlaylistId);
        			}
        			else if (output != null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the input playlist before currentPlaylist is
                		// replaced by the output.
                		AudioService.onPlaylistExpanded(input);

                		if (output != null)
                		{
                			Intent i = new Intent();
                	    	i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	    	i.addCategory(Intent.CATEGORY_DEFAULT);
                	    	currentPlaylist = output;
                	    	i.putExtra(EXTRA_PLAYLIST_ID, output.id);
                	    	broadcaster.sendBroadcast(i);
                		}
                		
                		if (saveAfterExpanding)
                		{
                			// The save runs in the same job after the EXPANDED broadcast, so a
                			// SAVED or error broadcast follows it.
                			savePlaylist(output, filename);
                		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, inputPlaylistId);
                	}
        		}
        		else
        		{
            		// With no current playlist to expand, both the filename and the playlist id
            		// are left out of the error.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
        		setStatus(PlaylistStatus.SAVING);

        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// A null current playlist ends in ERROR_SAVING inside savePlaylist.
        		savePlaylist(currentPlaylist, filename);
            } 
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
		if (intent != null)
		{
            final String action = intent.getAction();
            // This runs on the main thread while the worker may still be busy; the cancel intent
            // is still passed to super and queued, and onHandleIntent then matches no branch for
            // it.
            if (ACTION_CANCEL.equals(action)) 
            {
            	cancelled = true;
            	
            	if (playlistStore != null)
            	{
            		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            	
            	stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
