/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * tracks progress as a PlaylistStatus, and reports each outcome through local broadcasts.
 * setStatus stores each status in a field and commits it to SharedPreferences, so the static
 * getStatus and is* helpers can read it from any context. Load and expand place their result in
 * the static currentPlaylist. Expand and save read from that same field, so a load must come
 * first. Cancel requests are handled in onStartCommand on the main thread, which flags the
 * volatile loader, expander and cancelled fields while the worker may still be using them.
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

public class Audio275088_PlaylistManager extends IntentService {
	// Intent-related
	private static final String IAB= "com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.";

	/**
	 * Action names share the IAB prefix, which is also the SharedPreferences file name and the
	 * value getPrefsPrefix returns.
	 */
	private static final String ACTION_LOAD = IAB + "action.LOAD";
	private static final String ACTION_SAVE = IAB + "action.SAVE";
	private static final String ACTION_CANCEL = IAB + "action.CANCEL";
	private static final String ACTION_EXPAND = IAB + "action.EXPAND";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Broadcast action, playlist loaded. */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = IAB + "broadcast.PLAYLIST_LOADED";

	/** Broadcast action, playlist not loaded. */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = IAB + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action, playlist expanded. */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = IAB + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action, playlist saved. */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = IAB + "broadcast.PLAYLIST_SAVED";

	/** Broadcast action, got an error of some sort. */
	private static final String BROADCAST_ACTION_ERROR = IAB + "broadcast.ERROR";

	// Shared Preferences
	private static final String PREFS_FILE = IAB;

	/**
	 * Key under which setStatus stores the status enum's name.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Instance vars
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Played with on multiple threads
	private volatile boolean cancelled;
	/**
	 * Reassigned by both loading and saving, so after a save it holds the save loader rather than
	 * the last load loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Singleton
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate, so every broadcast path relies on onCreate having run before
	 * onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio275088_PlaylistManager() {
		super("Audio275088_PlaylistManager");
	}
	
	/**
	 * Only builder shown for a request; the explicit component routes the intent to this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent(ACTION_LOAD, null, context, Audio275088_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
	 * Only a cancel leaves the status as the caller set it; the others set one here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The field is set before opening, so a cancel arriving on the main thread can flag this
		// loader while it reads.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// Records the file's timestamp before the age check below, and may leave the
				// loader cancelled or failed.
				loader.open(this, filename);
				if (loader.hasFailed())
			        setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// Age is measured from the time taken just before opening, so the time spent
				// opening does not add to it.
				long age = now - loader.timestamp;
				// With maxAge 86400000, a file stamped 172800000 ms ago gives age 172800000 and is
				// STALE. A timestamp in the future gives a negative age and is also STALE. A
				// maxAge of 0 skips the check.
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
			        setStatus(PlaylistStatus.STALE);
				    return null;
				}

				playlist = loader.readPlaylist(this);
			    setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only on a successful read, after the status is FRESH.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Callers set the status before calling broadcastError, because that method copies the current
	 * field value into its intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Persist the status so it can be read by getStatus()
    	SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
	   		if (editor != null) {
	   			editor.putString(PREF_STATUS, status.name());
	   			// commit writes synchronously, so a getStatus call from another component sees the
	   			// new value as soon as this returns.
	   			editor.commit();
	   		}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the status persisted by setStatus()
    	SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/**
	 * Not synchronized; the worker thread replaces it after a successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once per service instance, for all broadcasts sent by this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// While saving, loader is the save loader, which is left running.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system redelivers a restart.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so a missing filename moves straight to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit defaults to one day. createLoadIntent always
			// sends 0, which means no limit.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
		        setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	            return;
			}
			// Cancellation is checked before the result, so a cancelled run reports
			// CANCELLED_LOADING even if a playlist was read. A cancelled loader also leaves the
			// status at LOADING, which this branch then replaces.
			if ((cancelled) || 
				((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
			} else if (playlist == null) {
	            Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_STATUS, status.name());
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
			} else if (playlist != null) {
	            Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            setCurrentPlaylist(playlist);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on currentPlaylist, so a load or expand must have stored a playlist
			// first.
			setStatus(PlaylistStatus.EXPANDING);
		    Playlist source = getCurrentPlaylist();
		    if (source == null) {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
		        return;
		    }
		   	// Kept so the cancel and error broadcasts can name the source playlist.
		   	String inputId = source.id;
			
	    	// Absent resource ids read as 0.
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// A null filename still passes the empty check; savePlaylist then rejects it and
	    	// reports ERROR_SAVING.
	    	boolean save = !"".equals(filename) &&
	    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
		    Playlist playlist = null;
			if (cancelled) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, source.id);
	            return;
			} else if (source != null) {
				Resources resources = getResources();
			    if (resources != null) {
			    	expander = new Playlist.PlaylistExpander(source.id, source.title);
			    	if (expander != null) {
				    	String[] files = resources.getStringArray(filesResId);
				    	String[] titles = resources.getStringArray(titlesResId);
				    	String[] descriptions = resources.getStringArray(descriptionsResId);
				    	String[] trackTypes = resources.getStringArray(trackTypesResId);
				    	
				    	// Copies playback state so the expanded playlist resumes at the source's
				    	// track, position and modes.
				    	expander.shuffleMode = source.shuffleMode;
				    	expander.currentIndex = source.currentIndex;
				    	expander.repeatMode = source.repeatMode;
				    	expander.currentPosition = source.currentPosition;
				    	// build runs on the worker thread, so a cancel from onStartCommand can end
				    	// expansion early.
				    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				    }
				}
			}
			
			// A cancel takes precedence over a built playlist.
			if ((expander != null) && expander.isCancelled()) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, inputId);
				return;
			}

			if (playlist != null) {
		        setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the source playlist, before currentPlaylist is replaced by the
				// expanded one.
				AudioService.onPlaylistExpanded(source);
	            if (playlist != null) {
		            Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            setCurrentPlaylist(playlist);
		            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(broadcast);
	            }
		        // The save runs on this same worker thread, after the expanded broadcast has gone
		        // out.
		        if (save)
		        	savePlaylist(playlist, filename);	        	
			} else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, inputId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist or filename ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));			
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before any queued work, so
		// cancelling can reach a load or expand already in progress.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) 
				expander.cancel();
			// Stopping the service also triggers onDestroy, which cancels any pending or running
			// loader or expander.
			stopSelf();
		}
		// The cancel intent is still queued, where the ACTION_CANCEL branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // Replaces the shared loader field, which onDestroy then treats as a save it must not
	        // cancel.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null)
	        	return;
       		try {
       			loader.save(this, filename);
		        // SAVED and the saved broadcast happen only when save returns without an
		        // IOException.
		        setStatus(PlaylistStatus.SAVED);
		        
	            Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
	        broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * Gives other code the prefix shared by the action names and the preferences file name.
	 */
	public static String getPrefsPrefix() {
		return IAB;
	}
}
