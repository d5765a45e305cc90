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

/**
 * Audio275091_PlaylistManager loads, expands and saves {@link Playlist} objects
 * in the background and reports the results through local broadcasts.
 */
public class Audio275091_PlaylistManager extends IntentService {
	private static final String PREFS_FILE = "com.mivorio.dev712412.app759186.Audio275091.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * These constants call getPrefix() while the class initialises, which works because it only
	 * returns a literal. Action and broadcast names must stay under this same prefix.
	 */
	private static final String ACTION_PREFIX = getPrefix() + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
	 * use these constants rather than build the strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the loaded playlist outlives each service instance and is shared with other
	 * components.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Given a filename, create an Intent to load the associated Playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio275091_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// A load intent built here always skips the age check. The 24 hour default in
		// onHandleIntent applies only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero means no need to check age.
		return i;
	}

	/**
	 * Load a playlist file from app internal storage.
	 * Get the file age; if it is too old, return null. Otherwise load its contents.
	 * @param filename the filename to load the playlist from.
	 * @param maxAgeMillis the max age (in milliseconds) allowed for the playlist file.
	 * @return the playlist, or null if not found/error.  
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before the file, so the age includes the read time.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled read sets no status here, so the caller's LOADING status stays. A
				// failed read sets ERROR_LOADING. Both return null.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// nothing loaded.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long loadedFileAge = now - playlistFile.timestamp;
					// Any maxAgeMillis of zero or less disables the check. A negative age means
					// the file was modified after now and counts as stale. For example, a 24 hour
					// limit (86,400,000 ms) and a file 25 hours old (90,000,000 ms) gives STALE
					// and null.
					if (maxAgeMillis > 0L && (loadedFileAge < 0L || loadedFileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						p = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Load the status of the Playlist Manager from shared prefs.
	 * @param context 
	 * @return the playlist manager's status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, so renaming constants breaks stored values.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Store the PlaylistManager's status in shared prefs.
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy is what broadcastError and PLAYLIST_NOT_LOADED report.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so static getStatus callers see the new value at
				// once. It runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Save a playlist to app internal storage, given a filename.
	 * @param p the playlist to save 
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING and writes nothing.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist saved.
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Get the prefix used for this service's action and broadcast names,
	 * "com.mivorio.dev712412.app759186.Audio275091.PlaylistManager."
	 * @return the prefix String
	 */
	public static String getPrefix() {
		return "com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.";
	}

	/**
	 * A static getter to let other components get the currently loaded Playlist.
	 * @return the currently loaded Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A static setter to let other components set the currently loaded Playlist.
	 * @param p the Playlist to set as loaded
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * A static method to tell if the currently-running playlist is expanding.
	 * @return true if expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * A static method to tell if the currently-running playlist is loading.
	 * @return true if loading or expanding, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving. These checks read the persisted status, so
		// they need no running service instance.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * A static method to tell if the currently-loaded playlist is saving.
	 * @return true if saving or expanding, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Create the playlist manager IntentService.
	 */
	public Audio275091_PlaylistManager() {
		super("Audio275091_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When saving, don't cancel the playlistFile stream!
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles a cancel request right away, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled here on the main thread as soon as it arrives, so the job
			// already running sees the flags. The cancelled flag is never reset for this instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}

		}

		// Every intent, cancel included, still goes to super so IntentService queues it. The
		// queued cancel does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This is a 24 hour default (86,400,000 ms), used only if the extra is missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // (24 hours in ms)
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// If cancelled, broadcast an error and buh-bye!
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p != null) {
						if (p != null) {
							// Broadcast playlist loaded.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is set before broadcasting, so receivers calling
							// getLoadedPlaylist get the new one.
							loadedPlaylist = p;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast playlist not loaded.
						// Status and Filename are enough.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}		
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (p != null) {
					String playlistId = p.id;
					// A missing id defaults to 0. getStringArray throws
					// Resources.NotFoundException for 0 or any id that is not a string-array, so
					// all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filepath = intent.getStringExtra(EXTRA_FILENAME);
					// A null filepath passes this test, and then savePlaylist reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filepath) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// copy the properties from the loaded playlist:
								expander.description = p.description;
								expander.author = p.author;
								expander.link = p.link;
								expander.imageUrl = p.imageUrl;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}					
					}
					// The expander may have been cancelled from onStartCommand or onDestroy during
					// expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the playlist as it was before expanding. loadedPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(p);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filepath); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or filename ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * A convenience function to broadcast an error with the current status of the PlaylistManager.
	 * @param filename the playlist filename, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
