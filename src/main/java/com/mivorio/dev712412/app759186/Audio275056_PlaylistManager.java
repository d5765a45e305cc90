/*
 * Runs playlist work in the background, one intent at a time: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving it. Progress is reported two ways:
 * through local broadcasts, and through a status name stored in private shared preferences, which
 * other components poll through readStatus and the is… helpers. onHandleIntent dispatches on the
 * intent action and shares the static current playlist between actions, so SAVE and EXPAND act on
 * whatever the last successful LOAD or EXPAND produced. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the volatile flags that the worker thread checks
 * after each step.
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

import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275056_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.CANCEL";
	
	// Broadcast Actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	
	// Preferences file holding the status
	private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager";
	
	// Preference key names
	private static final String STATUS_PREFKEY = "STATUS";
		
	/**
	 * Set in onCreate; every broadcast in this class goes through it, so it only reaches receivers
	 * in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast report its name. It is volatile because onDestroy runs on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the operation in progress, so that cancel handling and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	public Audio275056_PlaylistManager() {
		super("Audio275056_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist accept the file whatever its timestamp. An
	 * intent without this extra would default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio275056_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
			
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFKEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferenceName() {
		return "com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio275056_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status, so they reflect the last setStatus call even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so destroying the service does not
		// mark a running save as cancelled. The expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING 
				&& playlistLoader != null
				&& (playlistLoader.isPending()
					|| playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending()
					|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent command) {
		// The intent may be null when the service is restarted by the system; nothing is done
		// then.
		if (command != null) {
			final String action = command.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before validation, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = command.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillis = command.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty name ends as ERROR_LOADING; for a null name the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// if the load or an expansion was cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Checked before the playlist result, so a cancellation wins even when a
						// playlist was read. A cancelled expander also counts here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful, uncancelled load.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
						broadcastManager.sendBroadcast(loadedIntent);						
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());	
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);	
						broadcastManager.sendBroadcast(notLoadedIntent);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local snapshot, so that a concurrent setCurrentPlaylist cannot change the source
				// partway through the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// A missing extra leaves 0, and getStringArray throws
					// Resources.NotFoundException for that id; nothing here catches it.
					int filesResId = command.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = command.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = command.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = command.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = command.getStringExtra(EXTRA_FILENAME);
					// Example: with a null filename, !"".equals(null) is true, so the flag alone
					// decides; savePlaylist then rejects the null name and the status ends as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && command.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this point returns early, without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits caching, expiration and image
								// policies from the source.
								PlaylistExpander expander = playlistExpander;
								expander.cachingPolicy = sourcePlaylist.cachingPolicy;
								expander.expiration = sourcePlaylist.expiration;
								expander.expirationPeriodType = sourcePlaylist.expirationPeriodType;
								expander.loadImagesPolicy = sourcePlaylist.loadImagesPolicy;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built while the
					// expander was being cancelled is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The service is notified with the source playlist, not the newly built
						// one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						Intent expandedIntent = new Intent();
						if (playlist != null) {
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, a SAVE action writes the expanded playlist.
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// The status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No playlist has been loaded yet, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = command.getStringExtra(EXTRA_FILENAME);
				// A null current playlist, or a missing filename, leads to ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only see it after the queued work
		// had finished. super is still called, so the cancel intent is queued as well and then
		// ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Any failed precondition, or an IOException, falls through to the ERROR_SAVING broadcast
	 * below; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees a loader while the status is SAVING and
			// leaves it running.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {				
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward its age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					
					// Example: with a one-day limit (86,400,000 ms), a file written two hours ago
					// (age 7,200,000) is accepted. A negative age, from a timestamp after now,
					// counts as STALE, and a limit of 0 accepts any age.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFKEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status name; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
