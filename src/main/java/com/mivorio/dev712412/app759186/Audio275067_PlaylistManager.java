/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as isLoadingOrExpanding can read progress from
 * any context. A successful load or expansion replaces the static currentPlaylist, which a SAVE
 * request or an expansion with saving then writes out. CANCEL intents are caught in onStartCommand
 * on the main thread, where they flag the running loader or expander. onDestroy marks an
 * unfinished loader cancelled unless a save is under way, and cancels an unfinished expander.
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

public class Audio275067_PlaylistManager extends IntentService {
	public static final String PACKAGE_PREFIX = "com.mivorio.dev712412.app759186.Audio275067.PlaylistManager.";
	public static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
	/**
	 * Actions for onHandleIntent; CANCEL is acted on in onStartCommand instead, before the intent
	 * is queued.
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * the error and not-loaded broadcasts carry the status name in EXTRA_PLAYLIST_STATUS.
	 */
	public static final String PLAYLIST_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The last status is stored here under PLAYLIST_STATUS_KEY by setStatus and read back by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275067.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	private static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The resource id extras default to this; the EXPAND branch passes each id straight to
	 * getStringArray, so all four must be sent with real string-array ids.
	 */
	public static final int NO_RESOURCE_ID = 0;
	public static final String EXTRA_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives one service instance and other classes in the package can read it
	 * through getCurrentPlaylist or replace it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;


	public Audio275067_PlaylistManager() {
		super("Audio275067_PlaylistManager");
	}	  

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist file of any age
	 * is read.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio275067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	/**
	 * Returns a playlist only when the file opened without cancellation or failure and is not too
	 * old; otherwise it returns null. FileNotFoundException has to be caught before IOException,
	 * its superclass, to get NOT_FOUND.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus loadFailStatus = null;
		loader = new Playlist.PlaylistLoader();			
		if(loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load with no exception returns null and leaves the status as set by
				// the caller. A failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Only a positive max age enables the check, and a timestamp in the future
					// also counts as stale. With the default of 86,400,000 ms, a file stamped 25
					// hours ago has age 90,000,000 and is rejected as STALE.
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}			
					// FRESH is set only after readPlaylist returns; an IOException from it ends in
					// ERROR_LOADING instead.
					playlist = loader.readPlaylist(this); 
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				loadFailStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadFailStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if(loadFailStatus != null) {
			setStatus(loadFailStatus);
		}
		return playlist;
	}

	/**
	 * Works from any context, since the status lives in SharedPreferences rather than in a service
	 * instance. With no stored key it returns UNKNOWN; a stored string that is not a
	 * PlaylistStatus name would make valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio275067_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. The loader field is replaced by one wrapping the playlist, and the
	 * SAVING status keeps onDestroy from marking it cancelled mid-save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);		
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(saved) {
			setStatus(PlaylistStatus.SAVED);		
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first because broadcastError reads it; commit writes synchronously, so
	 * a getStatus call made right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Call after setStatus, since the broadcast carries the current status name; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			intent.putExtra(EXTRA_ID, id);
		}
		localBroadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return Audio275067_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio275067_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio275067_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING status is left alone so a save in progress is not marked cancelled;
		// an unfinished expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on its worker thread, so LOAD,
	 * EXPAND and SAVE requests do not overlap within one service instance.
	 */
	@Override 
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {	
				// LOADING is stored before any check, so isLoadingOrExpanding reports true while
				// the request runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} 
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);				
				// Cancellation from onStartCommand or onDestroy overrides whatever status
				// loadPlaylist set, so a cancelled load reports CANCELLED_LOADING through the
				// error broadcast even if a playlist was read.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra carries what loadPlaylist left, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				if(playlist == null) {
					final Intent result = new Intent();
					result.setAction(PLAYLIST_NOT_LOADED_ACTION);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(result);
					return;
				}
				if(playlist != null) {
					final Intent result = new Intent();
					result.setAction(PLAYLIST_LOADED_ACTION);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on success, so a failed load keeps the previous
					// playlist for later EXPAND and SAVE requests.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_ID, playlist.id);
					localBroadcastManager.sendBroadcast(result);
				}
			} else if(ACTION_EXPAND.equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentTracks = currentPlaylist;
				Playlist playlist = null;
				if(currentTracks == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = currentTracks.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RESOURCE_ID);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RESOURCE_ID);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE_ID);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE_ID);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than the empty string; a null
				// filename passes this test, and savePlaylist then ends in ERROR_SAVING.
				final boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Catches a CANCEL that arrived before expansion started; one during expansion
				// shows up in the expander check below.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentTracks.id);
					return;
				} else if(currentTracks != null) {
					final Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(currentTracks.id, currentTracks.title);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's arrays and is then
							// given the four resource arrays to build the new playlist.
							expander.files = currentTracks.files;
							expander.titles = currentTracks.titles;
							expander.descriptions = currentTracks.descriptions;
							expander.trackTypes = currentTracks.trackTypes;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion; currentPlaylist
				// is switched to the expanded one just below, before the optional save writes it.
				AudioService.onPlaylistExpanded(currentTracks);
				if(playlist != null) {
					final Intent result = new Intent();
					result.setAction(PLAYLIST_EXPANDED_ACTION);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					result.putExtra(EXTRA_ID, playlist.id);
					localBroadcastManager.sendBroadcast(result);
				}
				// A save moves the status on from EXPANDED to SAVED or ERROR_SAVING and sends its
				// own broadcast.
				if(saving) {
					savePlaylist(playlist, filename);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist may be null here, which savePlaylist reports as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// LOAD checks this flag after loading and EXPAND checks it before expanding.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
