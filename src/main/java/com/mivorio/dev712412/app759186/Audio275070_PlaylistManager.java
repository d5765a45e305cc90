/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and,
 * if it is fresh enough, stores the result as the static current playlist. An expand builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and can save it
 * afterwards. Every step records a PlaylistStatus in a field and in shared preferences, so the
 * static query helpers can check progress without a service instance. Cancel intents are acted on
 * in onStartCommand, on the calling thread, so they reach the job that is already running.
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

public class Audio275070_PlaylistManager extends IntentService {

	/**
	 * Shared by the request actions and the result broadcast actions; getActionPrefix exposes it
	 * so receivers can match the broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275070.PlaylistManager.";

    private static final String
		ACTION_LOAD = ACTION_PREFIX+"action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX+"action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL",
		ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED",
		ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	private static final String
		EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.",
		EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    // Loader/expander used for actual loading/expanding
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    
    /**
     * Static, so the playlist outlives this service instance and package callers can read it
     * without one.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio275070_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    public Audio275070_PlaylistManager() {
        super("Audio275070_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * The 0 disables the age check in loadPlaylist, whereas a load intent lacking this extra falls
	 * back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio275070_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filePath);
		// Load playlist file whatever its age
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

    /**
     * Does the work of loading the specified playlist.
     *
     * Does not do any work of expanding or saving the playlist.
     *
     * @param filename The playlist file to load
     * @param maxAgeMillis If > 0, do not load if playlist file is older than this milliseconds
     *
     * @return Playlist that was loaded or null if playlist was not loaded
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load the requested playlist file
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return null;
		Playlist p = null;
		try {
			// Taken before open so the age is measured against when loading began.
			long loadStart = System.currentTimeMillis();
			loader.open(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				// Loading has been cancelled or an error has occurred so return null playlist.
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
            // Example: maxAgeMillis 86,400,000 (one day), loadStart 100,000,000, timestamp
            // 10,000,000 gives age 90,000,000, which exceeds the limit, so STALE is set and null
            // returned; a timestamp later than loadStart gives a negative age and is also treated
            // as stale.
            long age = loadStart - loader.timestamp;
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
			// Reached only after the cancel, failure and age checks pass; FRESH is set before
			// AudioService is told about the new playlist.
			p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
		} catch(FileNotFoundException e) {
			// Caught ahead of its superclass IOException, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
    
    /**
     * Reads the value persisted by setStatus, so it works from any component even when the service
     * is not running; returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues = cw.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275070.PlaylistManager", MODE_PRIVATE);
		if(savedValues != null && savedValues.contains("STATUS")) {
			status = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

	/**
	 * True from the moment a load or expand job sets its status until that job sets a later one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it ends in
	 * either SAVED plus a saved broadcast carrying the filename, or ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader field is replaced, so onDestroy, which does not cancel
		// the loader while the status is SAVING, leaves the save running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that getStatus() can read it
		SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275070.PlaylistManager", MODE_PRIVATE);
		if(savedValues != null) {
			SharedPreferences.Editor e = savedValues.edit();
			if(e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The loader is left alone during a save so a write is not interrupted, while a pending or
	 * running expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading or expanding that is still in progress
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action; an
     * unmatched action falls through and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Playlist p;
        String filename;
        String playlistId;
        Intent spIntent;
        
        final String action = intent.getAction();
        // LOADING is set before the filename is validated, so isLoadingOrExpanding reports true
        // from the start of the job.
        if (ACTION_LOAD.equals(action)) {
        	// 1. Handle LOAD action
        	setStatus(PlaylistStatus.LOADING);
        	// Get playlist filename
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get maximum playlist file age
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	if(filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        		return;
        	}
        	// Load the requested playlist file into a Playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading returns: a cancel that arrives mid-load turns the job into
            // CANCELLED_LOADING even if a playlist was read.
            if(cancelled || 
            		(loader != null && loader.isCancelled()) || 
            		(expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            if(playlist != null) {
                // Notify the loading of the playlist if it has actually been loaded
            	if(playlist != null) {
                    spIntent = new Intent();
                    spIntent.setAction(ACTION_PLAYLIST_LOADED);
                    spIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on a successful, uncancelled load, and it
                    // is set before the broadcast so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    spIntent.putExtra(EXTRA_FILENAME, filename);
                    spIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
           			broadcaster.sendBroadcast(spIntent);
            	}
            	return;
            }
        	// Notify the fact that the playlist could not be loaded
        	spIntent = new Intent();
        	spIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        	spIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status is STALE, NOT_FOUND or ERROR_LOADING here.
            spIntent.putExtra(EXTRA_STATUS, status.name());
            spIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(spIntent);
        } else if (ACTION_EXPAND.equals(action)) {
        	// 2. Handle EXPAND action
        	setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist stored by the last load or expand; if there is none, the job
            // fails with ERROR_EXPANDING and no ids.
            p = currentPlaylist;
            if(p == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
            	return;
            }
            playlistId = p.id;
        	// Get the resource ids of the arrays to expand the playlist with
            int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Example: a save extra of true with an empty filename gives no save; a null filename
        	// passes this check, and savePlaylist then reports ERROR_SAVING.
        	boolean fileNameOK = "".equals(filename) ? false : true;
        	boolean saveAfterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && fileNameOK;
        	Playlist newPlaylist = null;
            if(cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, p.id);
            	return;
            } else if(p != null) {
            	Resources r = getResources();
            	if(r != null) {
        			expander = new Playlist.PlaylistExpander(p.id, p.title);
        			if(expander != null) {
                    	String[] files = r.getStringArray(audioFilesResId);
                    	String[] titles = r.getStringArray(titlesResId);
                    	String[] descriptions = r.getStringArray(descriptionsResId);
                    	String [] trackTypes = r.getStringArray(trackTypesResId);
        				// Copies metadata, options, properties and extras from the source playlist
        				// so the expanded one keeps them; the track lists come from the resource
        				// arrays.
        				expander.metadata = p.metadata;
        				expander.options = p.options;
        				expander.properties = p.properties;
        				expander.extras = p.extras;
		            	newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        			} else {
        				newPlaylist = null;
        			}
            	}
        	}
            // The expander's cancel flag may have been set by onStartCommand or onDestroy while
            // expand was running.
            if(expander != null && expander.isCancelled()) { // Has expanding been cancelled? 
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
            	return;
            }
            if(newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, and the expanded one then replaces it
                // as current before the broadcast.
                AudioService.onPlaylistExpanded(p);
            	// Notify the expanding of the playlist
            	if(newPlaylist != null) {
                    spIntent = new Intent();
                    spIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    spIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    spIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
               		broadcaster.sendBroadcast(spIntent);
            	}
                // Saving runs in the same job after the expanded broadcast, so the status moves
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterwards) {
                	// Save the expanded playlist if required
                	savePlaylist(newPlaylist, filename);
                }
            } else {
            	// Notify the fact that playlist could not be expanded
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	// 3. Handle SAVE action
        	setStatus(PlaylistStatus.SAVING);
            // Saves whatever the current playlist is; if it is null, savePlaylist reports
            // ERROR_SAVING.
            p = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        	;
        }
    }

    /**
     * Runs on the main thread for each start intent, so a cancel can flag the loader and expander
     * the worker thread is using; super still queues the intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// Tell self to cancel loading or expanding
    		cancelled = true;
    		if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
