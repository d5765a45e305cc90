/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, choosing the work by the intent's action. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * held in a static field that later EXPAND and SAVE requests read, so EXPAND needs an earlier
 * successful LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand, before the
 * intent is queued, by flagging the running loader and expander.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to manage the playlist, in background thread.
 */
public class Audio275054_PlaylistManager extends IntentService {

	/**
	 * Every action string is this prefix plus a suffix, and the broadcasts this service sends
	 * reuse it; getActionPrefix exposes it so receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.";

	/** An action which asks the service to load a playlist. */
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";

	/**
	 * Asks the service to expand the current playlist with entries from string-array resources,
	 * optionally saving the result.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	/**
	 * Asks the service to write the current playlist to the file named by EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	/** An action which asks the service to cancel whatever it is doing. */
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions, so callers must use these constants
	 * rather than rebuild the keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";

	/**
	 * EXPAND reads this and the other three resource ids with a default of 0, which is passed on
	 * to Resources.getStringArray unchanged.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * LOAD treats a value of 0 or less as no age limit; when the extra is absent the default is
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Holds the PlaylistStatus name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";


	/** This is the address to the current playlist. */
	private static com.mivorio.dev712412.app759186.Playlist currentPlaylist;

	/**
	 * IntentService needs a no-argument constructor; the name labels its worker thread.
	 */
	public Audio275054_PlaylistManager() {
		super("Audio275054_PlaylistManager");
	}


	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio275054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Attempts to load a playlist.
	 * <p>
	 * If the parameter {@code maxAgeMillisecs} is &gt; 0, a playlist saved 
	 * more than these many milliseconds in the past is discarded.
	 * </p>
	 * @param maxAgeMillisecs Maximum age in milliseconds of the playlist file.
	 * @return The loaded playlist, or null if the file couldn't be found.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		// Kept in a field so onStartCommand and onDestroy, running on the main thread, can cancel
		// it.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist result = null;
		try {
			// Check if saved file is stale
			long timeNow = System.currentTimeMillis();
			// The current time is taken before opening, so the file's age is measured from the
			// start of the request.
			playlistLoader.open(this, filename);
			// If the loader reports cancelled or failed after load, nothing is parsed and null is
			// returned.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// See how old the file is.
			long deltaTimeMillisecs = timeNow - playlistLoader.timestamp;
			// Example: with maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms old,
			// delta exceeds the limit and the result is STALE with null; a negative delta, meaning
			// a timestamp in the future, is also treated as stale.
			if (maxAgeMillisecs > 0
					&& (deltaTimeMillisecs < 0 
							|| deltaTimeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				result = null;
			} else {
				// The playlist body is read only after the staleness check passes, and
				// AudioService is told before onHandleIntent broadcasts the result.
				result = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			// A missing file becomes NOT_FOUND, which onHandleIntent reports through
			// PLAYLIST_NOT_LOADED rather than an ERROR broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}


	/**
	 * @return the status of the last executed command
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been stored in the shared preference file that
		// setStatus writes.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev712412.app759186.Audio275054.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String enumName = settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name() );
				// Enum.valueOf throws IllegalArgumentException if the stored name matches no
				// constant.
				result = PlaylistStatus.valueOf(enumName);
			}
		}
		return result;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * @return the playlist currently being managed.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * @return true if the playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Uses the persisted status rather than the instance field, so any component with a
		// context can ask.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * @return true if the playlist is being either loaded or expanded, 
	 * false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	/**
	 * @return true if the playlist is being either saved or expanded, 
	 * false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	/**
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other components supply the playlist that EXPAND and SAVE operate on.
		currentPlaylist = playlist;
	}


	/**
	 * Attempts to save the playlist.
	 * @param playlist the data of the {@link Playlist}
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is passed to broadcastError, which then leaves the filename extra out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the loader, so the write is not
		// cut short.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}


	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev712412.app759186.Audio275054.PlaylistManager", 0);
		if (settings == null) {
			return;
		}
		Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}


	/**
	 * Sends whatever status is current, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Status of running process. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns it while the main thread reads and cancels it.
	 */
	private volatile PlaylistLoader playlistLoader;

	/** Expands a playlist. */
	private volatile PlaylistExpander playlistExpander;

	/** Is set to true after a cancellation request. */
	private volatile boolean cancelled;

	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Loading is cancelled on destroy but saving is left to finish.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without changing the stored status.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// ----- LOAD -----
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation so isLoadingOrExpanding reports true at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load returns and wins over its result, so a
			// playlist read just before a cancel is discarded.
			if (cancelled 
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before broadcasting so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_PREFIX
						+ "broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			return;
		}
		// ----- EXPAND -----
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so a concurrent setCurrentPlaylist does not change which playlist
			// is expanded.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Saved for the later error broadcasts.
			String oldId = oldPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the flag is set and the filename is not empty; a null filename passes
			// this test and is rejected later by savePlaylist with ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else {
				Resources re = getResources();
				if (oldPlaylist != null && re != null) {
					// The expander starts from the old playlist's id, title and track arrays, and
					// expand followed by build yields a new Playlist.
					playlistExpander = new PlaylistExpander(
							oldPlaylist.id, oldPlaylist.title);
					if (playlistExpander != null) {
						String[] files = re.getStringArray(filesResId);
						String[] titles = re.getStringArray(titlesResId);
						String[] descriptions = re.getStringArray(
								descriptionsResId);
						String[] trackTypes = re.getStringArray(
								trackTypesResId);
						playlistExpander.names = oldPlaylist.names;
						playlistExpander.paths = oldPlaylist.paths;
						playlistExpander.dirs = oldPlaylist.dirs;
						playlistExpander.kinds = oldPlaylist.kinds;
						newPlaylist = playlistExpander.expand(
								files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// An expander cancelled by this point is reported as a cancelled expansion.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the old playlist, before the static field is replaced.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_EXPANDED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				if (save) {
					// Runs synchronously on the same worker thread, so the status moves from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldId);
			}
			return;
		}
		// ----- SAVE -----
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current when this request is handled, which may come from
			// an earlier LOAD or EXPAND.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// ----- CANCEL -----
		if (ACTION_CANCEL.equals(action)) {
			// The cancel work already ran in onStartCommand, so nothing is left to do here.
			return;
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may still be busy, so a cancel takes effect
		// without waiting behind queued requests; stopSelf then leads to onDestroy, which cancels
		// anything still pending or running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
