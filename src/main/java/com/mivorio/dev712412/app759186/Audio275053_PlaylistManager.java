/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each result as a local broadcast that carries filename, playlist id or
 * status extras. Every step's status is kept in a volatile field and also written to private
 * shared preferences, so the static query helpers can read it from any component with just a
 * context. The loaded or expanded playlist sits in a static field that outlives the service
 * instance; expansion reads it and save writes it out. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the running loader and expander while the worker is busy.
 */
package com.mivorio.dev712412.app759186;

import static java.util.concurrent.TimeUnit.DAYS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275053_PlaylistManager extends IntentService {
    /**
     * Action strings that pick the branch in onHandleIntent; createLoadIntent is the only builder
     * shown, and it sets ACTION_LOAD.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and read or
     * change them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives the service being destroyed; it is set after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio275053_PlaylistManager() {
        super("Audio275053_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filePath) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio275053_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filePath);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
     * reports cancelled after open, the status is left unchanged; failed gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();

	    if (loader != null) {
	        try {
		        // The time is taken before open, so the age is measured from when loading started.
		        long nowMillisecs = System.currentTimeMillis();
		        loader.open(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long ageMillisecs = (nowMillisecs - loader.timestamp);
		        	// With maxAge 86400000 (one day) and a timestamp 90000000 ms old, age exceeds
		        	// max and the result is STALE without reading; a negative age, meaning a
		        	// timestamp in the future, is also STALE.
		        	if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		        		setStatus(PlaylistStatus.STALE);
		        		playlist = null;
		        	}
		        	else {
			   			// The playlist is read only after the freshness check passes; AudioService
			   			// is told before onHandleIntent broadcasts it.
			   			playlist = loader.readPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);

		        		AudioService.onPlaylistLoaded(playlist);
			        }
		        }
		        else if (loader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        }
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }

		return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works even when no service
     * instance exists; it yields UNKNOWN when nothing was stored, and valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
    		status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	/**
	 * Shared prefix of every action and broadcast name, for callers that build filters or match
	 * intents.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path skips straight to ERROR_SAVING and an error
	 * broadcast; success broadcasts PLAYLIST_SAVED with the path and returns early so the error
	 * path is not reached, while an IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);

		    loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filePath);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filePath);
				broadcaster.sendBroadcast(intent);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
	}

	/**
	 * The field is set first, then commit() writes synchronously, so readStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(STATUS, status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * The status extra is whatever setStatus stored last, so callers set the error status before
	 * calling this; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any onStartCommand or onHandleIntent, so every broadcast path can
    	// use broadcaster.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the persisted status and not the live field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished loader unless a save is in progress, and cancel an unfinished expansion
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Runs on the worker thread; IntentService delivers queued intents here one at a time.
	    if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
	        	// read.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAYS.toMillis(1));
	            Playlist playlist = null;
	            if (filename != null && !"".equals(filename)) {
	            	playlist = loadPlaylist(filename, maxAgeMillisecs);
	            }
	            else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	            }

            	// Checked after loadPlaylist returns, so a cancel from onStartCommand wins even if
            	// a playlist was read; that playlist is then dropped and never stored, though
            	// AudioService.onPlaylistLoaded may already have been called.
            	if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

	            if (playlist != null) {
		            if (playlist != null) {
		            	Intent loadedIntent = new Intent();
		            	loadedIntent.setAction(PLAYLIST_LOADED);
		            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// currentPlaylist is set before the broadcast so receivers that call
		            	// getCurrentPlaylist get the new playlist.
		            	currentPlaylist = playlist;
	            		loadedIntent.putExtra(EXTRA_FILENAME, filename);
	            		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(loadedIntent);
		            }
	            }
	            else {
	            	Intent notLoadedIntent = new Intent();
	            	notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
	            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// The status lets receivers tell why nothing loaded, for example STALE or
	            	// NOT_FOUND.
	            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    		        broadcaster.sendBroadcast(notLoadedIntent);
	            }
	        } 
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// A local copy of the static field, so a concurrent setCurrentPlaylist cannot
	        	// change the source partway through.
	        	final Playlist source = currentPlaylist;
	        	if (source != null) {
	            	final String playlistId = source.id;
	            	// The resource ids default to 0, and Resources.getStringArray throws
	            	// NotFoundException for an id it cannot resolve, so callers supply all four
	            	// arrays.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs the flag set and a non-empty filename; a null filename passes
	            	// this test, and savePlaylist then reports ERROR_SAVING.
	            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	            	Playlist playlist = null;
	            	// Catches a cancel that arrived before expansion began.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, source.id);
	            		return;
	            	}
	            	else if (source == null) {
	            		playlist = null;
	            	}
	            	else {
	            		Resources res = getResources();
	            		if (res != null) {
	            			// The expander takes the source's id and title, and the copied artist,
	            			// artwork, album and genre carry that metadata into the expanded
	            			// playlist.
	            			expander = new Playlist.PlaylistExpander(source.id, source.title);
	            			if (expander != null) {
            					final String[] files = res.getStringArray(filesResId);
		            			final String[] titles = res.getStringArray(titlesResId);
		            			final String[] descriptions = res.getStringArray(descriptionsResId);
		            			final String[] trackTypes = res.getStringArray(trackTypesResId);
		            			expander.artist = source.artist;
		            			expander.artworkUrl = source.artworkUrl;
		            			expander.album = source.album;
		            			expander.genre = source.genre;
	            				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
	            	}

	            	// A cancel that arrives during expand overrides a built result, which is then
	            	// discarded.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}

	            	if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);

		        		// AudioService receives the pre-expansion source, while currentPlaylist
		        		// and the broadcast get the expanded playlist.
		        		AudioService.onPlaylistExpanded(source);

	            		if (playlist != null) {
			            	Intent expandedIntent = new Intent();
			            	expandedIntent.setAction(PLAYLIST_EXPANDED);
			            	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = playlist;
	            			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(expandedIntent);
			            }

	            		// savePlaylist moves the status on to SAVING and then SAVED or
	            		// ERROR_SAVING, so EXPANDED is not the final stored status here.
	            		if (save) {
	            			// Pass on the playlist we just expanded
	            			savePlaylist(playlist, filename);
	            			return;
	            		}
			        }
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
		        }
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } 
	        else if (ACTION_SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again, and a null currentPlaylist ends in ERROR_SAVING
	        	// with an error broadcast.
	        	setStatus(PlaylistStatus.SAVING);

	        	// Save the current playlist
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, filename);
	        } 
	        else if (ACTION_CANCEL.equals(action)) {
	        }
	    }
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while a long load
	 * or expand is still running on the worker; super still queues the cancel intent. The
	 * cancelled flag stays set for this instance, so any later load or expand it handles reports
	 * cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On cancel, stop the loader and the expander, then stop the service
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
				// stopSelf leads to onDestroy, which again cancels any loader or expander that has
				// not finished.
				stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
