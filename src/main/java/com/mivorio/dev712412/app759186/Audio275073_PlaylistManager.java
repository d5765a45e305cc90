/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent takes queued intents one at a time and dispatches on the
 * action, and createLoadIntent builds the load request. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can query progress from any context. The last loaded or expanded playlist lives in a static
 * field that expand and save work on, so a load must succeed first. Cancel intents are caught in
 * onStartCommand, which flags the running loader or expander.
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

public class Audio275073_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ constant below starts with this prefix, which getActionPrefix hands out so
	 * receivers can recognize this service's intents.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so they reach only receivers registered
	 * in this app's process.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev712412.app759186.Audio275073.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster = null;
	/**
	 * Static so it outlives each service instance: a later EXPAND or SAVE intent, and
	 * getLoadedPlaylist callers, see the playlist the last LOAD or EXPAND stored.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * onStartCommand writes these fields on the main thread while onHandleIntent reads them on the
	 * worker thread, and volatile makes those writes visible across the two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Builds an explicit intent for this service; without the age extra, onHandleIntent would
	 * apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275073_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. After a cancel the
	 * status stays as the caller set it (LOADING); the other outcomes set their own status.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist loaded = null;
		PlaylistStatus failedStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loaded;
				}
				else {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// maxAge 86,400,000 and a file written 90,000,000 ms ago, STALE is returned;
					// with maxAge 0 neither test runs.
					if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						loaded = loader.readPlaylist(this);
					}
				}
				// On success the status becomes FRESH and AudioService is handed the playlist
				// before it goes back to onHandleIntent, which broadcasts it.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loaded);
				return loaded;
			}
			catch (FileNotFoundException ex) {
				failedStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failedStatus);
		}
		return loaded;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper even when no service instance is running; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored string that is not a PlaylistStatus constant name makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * No playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
	 * Otherwise the playlist is wrapped in a loader and written, and PLAYLIST_SAVED carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so onStartCommand can flag it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preference together. commit writes synchronously, so the new value
	 * is stored before any broadcast that follows and readStatus callers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when they are non-null.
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

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audio275073_PlaylistManager() {
		super("Audio275073_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled when the service is torn down, but not
		// while the status is SAVING; a pending or running expander is cancelled too.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so a LOAD, EXPAND and SAVE never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, applies when the intent carries no
				// age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24l * 60l * 60l * 1000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// A cancel can surface through the service flag or through either worker
					// object. Any one of them turns the result into CANCELLED_LOADING, even if a
					// playlist was read.
					if ((!cancelled) &&
						!(loader != null && loader.isCancelled()) &&
						!(expander != null && expander.isCancelled())) {
						// Loading wasn't cancelled: report the result
						if (loaded != null) {
							if (loaded != null) {
								Intent broadcast = new Intent();
								// Notify the activity that the playlist has been loaded
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getLoadedPlaylist get this playlist.
								loadedPlaylist = loaded;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							// Notify the activity that the playlist has not been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING, telling the receiver why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the playlist the last LOAD stored; with none, the result is
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loaded = loadedPlaylist;
				Playlist expanded = null;
				if (loaded != null) {
					String playlistId = loaded.id;
					// Each ID names a string array resource. A missing extra leaves 0, which names
					// no resource, and getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpand = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is honoured only when the filename is not the empty
					// string. A null filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts stops here with
					// CANCELLED_EXPANDING and the loaded playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
							if (expander != null) {
								String[] fileResNames = res.getStringArray(filesResId);
								String[] titleResNames = res.getStringArray(titlesResId);
								String[] descResNames = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// These copies carry the loaded playlist's creator, annotation,
								// info and image over to the expanded one built below.
								expander.creator = loaded.creator;
								expander.annotation = loaded.annotation;
								expander.info = loaded.info;
								expander.image = loaded.image;
								expanded = expander.expand(fileResNames, titleResNames, descResNames,
									trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loaded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							// Notify the activity that the playlist has been expanded
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist, so a following SAVE writes the
							// expanded version.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpand) {
							savePlaylist(expanded, filename);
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
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Ignore -- handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one at a time, so a cancel queued there would wait
		// behind the very load or expand it targets. Handling it here on the main thread flags the
		// running work at once, and stopSelf ends the service.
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
