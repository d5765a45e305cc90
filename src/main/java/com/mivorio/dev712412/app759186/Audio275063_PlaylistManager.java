/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a saved playlist through a
 * PlaylistLoader, checks its age, and on success makes it the shared static current playlist. An
 * expand rebuilds that current playlist from four string-array resources with a PlaylistExpander
 * and can then save the result, while a save writes the current playlist back out. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can poll progress through the static getters without a service instance. A cancel is caught in
 * onStartCommand on the main thread, ahead of the queue, and flags the loader and expander the
 * worker is using.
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

public class Audio275063_PlaylistManager extends IntentService {
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	private static final String BCAST_PLAYLIST_LOADED =
		"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED =
		"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR =
		"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.ERROR";

	// Broadcast extras
	private static final String BCAST_EXTRA_PLAYLIST_ID =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BCAST_EXTRA_STATUS =
		"com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

	/**
	 * The volatile fields are written by the worker thread in onHandleIntent and read or changed
	 * by onStartCommand and onDestroy on the main thread. status mirrors the last value setStatus
	 * wrote to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent. Load and expand check it after their work, so they report a cancel
	 * instead of a result.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() { return "com.mivorio.dev712412.app759186.Audio275063.PlaylistManager."; };
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. Load and expand replace it on success; expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the persisted value, so it reflects the last setStatus call even after the service has
	 * stopped. With nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * EXPANDING counts as busy here and in isBusySaving, because an expand may be followed by a
	 * save of its result.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// Handles intents to load a playlist, save the current playlist,
	// and expand the current playlist.
	//
	// Consumers of the PlaylistManager can send load, save, expand and cancel actions (via Intents)
	// and learn about the result (success and/or failure) by listening for the broadcasts
	// or by checking the saved status.

	public Audio275063_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio275063_PlaylistManager");
	}

	public void onCreate () {
		super.onCreate();
		// Receivers must register with this same LocalBroadcastManager to get the broadcasts sent
		// below.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// A loader left over from a save is not cancelled, so a write in progress is not marked
		// cancelled. A pending or running load is flagged CANCELLED, and an active expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore takes effect while
	 * onHandleIntent is still busy with an earlier request, instead of waiting behind it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which leads to onDestroy. The cancel intent is still passed
				// to super below and is then ignored by onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Attempt to load a saved playlist and broadcast the outcome
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing. loadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel that arrives during the read wins over any
				// result. A playlist read before the cancel is dropped and not made current.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist that later
						// expand and save requests work on.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					return;
				} else {
					// The status set by loadPlaylist is passed on: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(BCAST_EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					return;
				}
			} // end if (ACTION_LOAD == action)
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier load or setCurrentPlaylist.
				// Without one it reports ERROR_EXPANDING with no playlist id.
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so with the flag set the save still runs
					// and then ends in savePlaylist as ERROR_SAVING. Only an empty name turns the
					// save off.
					if (!"".equals(saveFilename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// A cancel seen before any work starts skips building the expander entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// NB the expander is created fresh for each expansion, like the loader,
						// and is kept in a field so that Cancel can reach it
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] audioFilenames = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.artworkUri = playlist.artworkUri;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								// The built result is kept apart and replaces the current playlist
								// only after the cancel check below.
								expandedPlaylist = expander
									.expand(audioFilenames, trackTitles,
										trackDescriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked after building, so a cancel during expansion discards the result and
					// the current playlist stays the unexpanded one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion. The
						// current playlist is swapped for the expanded one just after.
						AudioService.onPlaylistExpanded(playlist);
						// Send out the appropriate broadcast
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// If save-after-expand was specified, save the expanded playlist
						if (saveAfterExpanding) {
							// Saves the expanded playlist that was just made current. Its status
							// and broadcast replace EXPANDED with SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			} // end if (ACTION_EXPAND == action)
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the null checks in savePlaylist. A save with no current
				// playlist or no filename therefore shows SAVING briefly and then ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} // end if (ACTION_SAVE = action)
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do -- this is handled in onStartCommand, above
			}
		}
	}

	/**
	 * Writes through a fresh PlaylistLoader kept in the loader field, which onDestroy leaves alone
	 * while status is SAVING. An IOException or missing input ends as ERROR_SAVING, with an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (ok) {
			// Send out the broadcast
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preference in step, since broadcastError reads the field and
	 * getStatus reads the preference. commit writes synchronously on the worker thread, so the
	 * stored value is in place before any following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BCAST_ERROR with the current status name, which lets receivers tell a failure from a
	 * cancellation. The filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send out the appropriate broadcast
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BCAST_EXTRA_STATUS, this.status.name());
		if ( filename != null ) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			errorIntent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the playlist only when it was read and is fresh. Otherwise it returns null after
	 * setting STALE, NOT_FOUND or ERROR_LOADING. On a cancel it leaves the status unchanged, so
	 * the caller's cancel check decides.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so time spent in open is not counted in the
				// age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					long timestamp = loader.timestamp;
					long age = currentTime - timestamp;
					// A maxAgeMillis of 0 or less accepts any age. With the one-day default of
					// 86,400,000 ms, a file stamped 3,600,000 ms earlier has an age of 3,600,000
					// and is FRESH. A file stamped after currentTime has a negative age and is
					// STALE.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND, which keeps it apart from ERROR_LOADING
				// for other read failures.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Both catch branches reach this line. The local status shadows the field, so only
			// this call updates the recorded status.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Builds an explicit start intent for a load. A max age of 0 means the saved playlist is
	 * accepted however old it is.
	 */
	static Intent loadIntent(Context packageContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext,
			Audio275063_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
}
