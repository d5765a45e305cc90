/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, handling one
 * queued intent at a time, and reports each outcome as a local broadcast. The working playlist is
 * kept in a static field that is shared across intents. A load sets it, an expand reads it as the
 * base and replaces it, and a save writes it out, so an expand or save needs a loaded or
 * explicitly set playlist first. Every status change is also written to SharedPreferences, so
 * other components can query progress through the static readStatus helpers. A cancel is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after a load or expand
 * finishes.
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

public class Audio275050_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix, while the extras below are built from
	 * APPLICATION_PREFIX, so the two sets of keys differ in form.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275050.PlaylistManager.";
	
	public static final String	APPLICATION_PREFIX					= "com.mivorio.dev712412.app759186";
	
	public static final String 	ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD",
								ACTION_SAVE 						= ACTION_PREFIX + "action.SAVE",
								ACTION_EXPAND 						= ACTION_PREFIX + "action.EXPAND",
								ACTION_CANCEL 						= ACTION_PREFIX + "action.CANCEL",
								BROADCAST_PLAYLIST_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_NOT_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
								BROADCAST_PLAYLIST_SAVED 			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
								BROADCAST_PLAYLIST_EXPANDED 		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
								BROADCAST_ERROR		 				= ACTION_PREFIX + "broadcast.ERROR",  
								EXTRA_PLAYLIST_ID 					= APPLICATION_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID",
								EXTRA_STATUS 						= APPLICATION_PREFIX + ".PlaylistManager.extra.STATUS",
								EXTRA_FILENAME						= APPLICATION_PREFIX + ".PlaylistManager.extra.FILENAME", 
								EXTRA_MAX_AGE_MILLISECS				= APPLICATION_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
								EXTRA_FILES_RES_ID					= APPLICATION_PREFIX + ".PlaylistManager.extra.FILES_RES_ID",
								EXTRA_TITLES_RES_ID					= APPLICATION_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID			= APPLICATION_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID			= APPLICATION_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
								EXTRA_SAVE_AFTER_EXPANDING			= APPLICATION_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static String getActionPrefix() { 	return ACTION_PREFIX; 	}
	
	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; it is read and written by the worker thread and by the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcaster; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio275050_PlaylistManager() {
        super("Audio275050_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left running so a write is not cut short; otherwise a
    	// pending or running load is marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (null != fileHandler)) {
	    	if (fileHandler.isPending() || fileHandler.isRunning()) {
	    		fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    
    //Handles cancellation right away instead of waiting for the queued work to finish.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy; the intent is still handed to super and later
		// reaches the empty CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (null != fileHandler) {
        		fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	
        	if (null != expander) {
        		expander.cancel();
        	}
        	stopSelf();
		}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio275050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) { return; }
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24*60*60*1000 = 86,400,000 ms, one day, and applies only when the
            // extra is absent.
            final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            
            // A null filename is left out of the error broadcast, because broadcastError skips
            // null extras.
            if ((null == filename) || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return; 
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMS);
            // Cancellation is checked only after loadPlaylist returns, so a cancel during a load
            // gives CANCELLED_LOADING even if the file was read, and currentPlaylist is left
            // unchanged.
            if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return; 
			}
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the base for later EXPAND and SAVE intents.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This holds STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
        	// Expansion starts from whatever the last load or setCurrentPlaylist stored; if
        	// nothing is stored, it fails with ERROR_EXPANDING.
        	Playlist basePlaylist = currentPlaylist;
        	Playlist expanded = null;
        	String playlistID;
        	int filesResID, titlesResID, descriptionsResID, trackTypesResID; 
        	String filename;
        	boolean saveAfterExpanding;
        	
        	if (null == basePlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;        		
        	}
        	
        	playlistID = basePlaylist.id;
        	
        	// The four array ids default to 0, so the sender must supply all of them for
        	// getStringArray to resolve.
        	filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving requires the flag and a non-empty name; a null name passes this test, and
        	// savePlaylist then rejects it, ending in ERROR_SAVING.
        	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, basePlaylist.id);
            	return;
        	} else if (null != basePlaylist) {
				Resources resources = getResources();
				if (null != resources) {
					// Kept in the field so a cancel or onDestroy can stop the expansion while it
					// runs; the title and other metadata are copied from the base playlist.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if (null != expander) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
	
						expander.title = basePlaylist.title;
						expander.author = basePlaylist.author;
						expander.description = basePlaylist.description;
						expander.artwork = basePlaylist.artwork;
	
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
        	// As with loading, a cancelled expansion is detected afterwards, and its result is
        	// neither published nor saved.
        	if ((expander != null) && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistID);
            	return;
			}
			
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the base playlist here, and currentPlaylist is switched to
                // the expanded one just below.
                AudioService.onPlaylistExpanded(basePlaylist);
            	if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the current playlist means a later SAVE intent writes the expanded
                    // version.
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcast);
            	}
            	// The save runs after the EXPANDED broadcast and moves the status on to SAVED or
            	// ERROR_SAVING.
            	if (saveAfterExpanding) {
            		savePlaylist(expanded, filename);
            	}
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing or empty filename makes savePlaylist report
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            //Cancellation is handled in onStartCommand.
        }
    }
    
    /**
     * Returns a playlist only on the FRESH path and sets the status to ERROR_LOADING, STALE or
     * NOT_FOUND otherwise; when the loader reports cancellation, it returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {  //maxAgeMillisecs 0 disables check.
        fileHandler = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        
        if (null != fileHandler) { 
        	try {
        		// The clock is read before opening, and a timestamp in the future (negative diff)
        		// also counts as stale; for example, with maxAgeMS 86,400,000 and a file saved
        		// 90,000,000 ms earlier, diff exceeds the limit and STALE is set.
        		long currentMillisecs = System.currentTimeMillis();
        		fileHandler.open(this, filename);
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                	if (!fileHandler.isCancelled()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return null;
                }
                long diff = currentMillisecs - fileHandler.timestamp;
                if ((maxAgeMS > 0) && ((diff < (long)0) || (diff > maxAgeMS))) {
                	setStatus(PlaylistStatus.STALE);
                	return null;
                }
                // An IOException from readPlaylist is caught below and leaves ERROR_LOADING.
                playlist = fileHandler.readPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
        	} catch (FileNotFoundException e) {
        		errorStatus = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        	
        	setStatus(errorStatus);
        }
		return playlist;
    }
    
    /**
     * Writes through a new loader that wraps the playlist and replaces fileHandler; the SAVING
     * status makes onDestroy leave this loader alone.
     */
    private void savePlaylist(Playlist trackList, String filename) {
    	boolean success = false;
    	if ((null != trackList) && (null != filename) && (!"".equals(filename))) {  
        	setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(trackList);
            if (null == fileHandler) { return; }
            try {
    	 		fileHandler.save(this, filename);
            	success = true;
    		} catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (success) {
        	setStatus(PlaylistStatus.SAVED);
        	
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
	}
	
    /**
     * The status extra is the current status, so every caller sets the failure status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistID != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
        broadcaster.sendBroadcast(intent);
	}
    
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275050.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * commit() writes synchronously on the worker thread, so a readStatus call from another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (null == sharedPreferences) { return; }
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	if (null == editor) { return; }
    	editor.putString(STATUS_KEY, newStatus.name());
    	editor.commit();
    }
    
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * to the enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if ((null != sharedPreferences) && sharedPreferences.contains(STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	/**
	 * These helpers read the persisted value, so they report the last stored status even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) { 
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus stat = readStatus(contextWrapper);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus stat = readStatus(contextWrapper);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Accessors let other classes read or seed the shared playlist, for example to make an EXPAND
	 * or SAVE possible without a prior load.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

}
