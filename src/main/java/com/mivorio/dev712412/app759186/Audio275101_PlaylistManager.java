/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * private shared preferences, so other components can query progress through the static readStatus
 * helpers without holding the service. The playlist that was loaded or expanded last is kept in a
 * static field: expand and save both act on it, so a load (or setCurrentPlaylist) must come first.
 * A cancel request is handled in onStartCommand on the main thread, where it flags the loader or
 * expander the worker is currently using.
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

public class Audio275101_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev712412.app759186";
	private static final String PREFIX = PACKAGE_PREFIX + ".Audio275101.PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE_PREFIX + ".Audio275101.PlaylistManager";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
	private static final String STATUS_ERROR = PREFIX + "broadcast.ERROR";
	private static final String STATUS_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String STATUS_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String STATUS_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String STATUS_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;
	
	/**
	 * Static, so the playlist outlives individual service instances in the process and is shared
	 * with callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio275101_PlaylistManager() {
		super("Audio275101_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load intent for this service; a max age of 0 makes loadPlaylist skip the
	 * freshness check, so any saved file is accepted.
	 */
	static Intent createLoadIntent(Context context, String fn) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275101_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fn);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing. A
	 * cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fn, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age below is measured from the moment this
				// load began.
				long now = System.currentTimeMillis();
				loader.open(this, fn);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
				// the limit and the playlist is STALE; a timestamp 1,000 ms in the future gives
				// age -1,000, which is also STALE.
				if (maxAgeMillis > 0) {
					long age = now - loader.timestamp;
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the caller stores it in
				// currentPlaylist and broadcasts.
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
	 * Returns UNKNOWN when nothing has been stored yet; an unrecognised stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio275101_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
	 * otherwise it wraps the playlist in a loader and writes it, broadcasting the filename on
	 * success. Storing the loader in the field lets a cancel request reach it.
	 */
	private void savePlaylist(Playlist playlist, String fn) {
		if (playlist == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fn);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(STATUS_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fn);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted one in step; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
    
    /**
     * The current status name travels with the error, so receivers can tell a failed, cancelled or
     * invalid request apart; filename and playlist id are added only when known.
     */
    private void broadcastError(String fn, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(STATUS_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fn != null) {
			intent.putExtra(EXTRA_FILENAME, fn);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that destroying the service does not mark a
		// write in progress as cancelled.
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
		if (intent == null) {
			return;
		}

		// Load branch: empty name, cancellation, no playlist and success each end in a different
		// broadcast.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fn = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fn == null || "".equals(fn)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fn, null);
				return;
			}
			Playlist playlist = loadPlaylist(fn, maxAge);
			// Checked after loading so cancellation wins even if a playlist was read; any one of
			// the three flags is enough.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fn, null);
			} else if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(STATUS_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, fn);
				broadcaster.sendBroadcast(notLoadedIntent);
			} else if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(STATUS_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers can fetch it at once via
				// getCurrentPlaylist.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, fn);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist from an earlier load or expand; with none, it fails
			// immediately.
			Playlist playlist = Audio275101_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expanded = null;
			final String playlistId = playlist.id;
			// The resource ids default to 0; getStringArray throws Resources.NotFoundException for
			// an id that does not exist, so callers must supply all four arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fn = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes the empty-string test here; savePlaylist then reports
			// ERROR_SAVING after the expansion has succeeded.
			final boolean saveAfterExpanding = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Catches a cancel that arrived before expansion started.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.folder = playlist.folder;
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.type = playlist.type;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel that reached the expander while expand was running; the partial
			// result is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(STATUS_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// later expand or save requests act on it.
					currentPlaylist = expanded;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// The save broadcast, or its error, follows the EXPANDED broadcast, and the status
				// ends as SAVED or ERROR_SAVING instead of EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expanded, fn);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Writes whatever playlist was loaded or expanded last; if none exists, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio275101_PlaylistManager.currentPlaylist;
			final String fn = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fn);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel intent arrives, not after the queued work
        // ahead of it, so it can flag the loader or expander the worker is using now. The intent
        // is still passed to super and queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
