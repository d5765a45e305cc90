/*
 * Runs playlist work on an IntentService worker thread. A load reads a file through PlaylistLoader
 * and turns down stale results. An expand builds a larger playlist from the current one plus four
 * string-array resources through PlaylistExpander, and can save it afterwards. A save writes the
 * current playlist to a file. Each step writes a PlaylistStatus name to shared preferences, which
 * the static getters read back, and reports its outcome as a local broadcast. Cancel intents are
 * handled on the main thread: they set flags on the service and on the active loader or expander,
 * and the worker checks those flags after each step.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio275072_PlaylistManager extends IntentService {

	/**
	 * BASE prefixes every action and broadcast name. With its trailing dot removed, it also names
	 * the preferences file that holds the status.
	 */
	private static final String BASE = "com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.";
	/**
	 * Extras use their own prefix, so senders and receivers must use these constants rather than
	 * building keys from BASE.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";

	// Intent actions
	private static final String ACTION_LOAD = BASE + "action.LOAD";
	private static final String ACTION_EXPAND = BASE + "action.EXPAND";
	private static final String ACTION_SAVE = BASE + "action.SAVE";
	private static final String ACTION_CANCEL = BASE + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string goes through valueOf,
	 * so it must be an exact enum name, as setStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(BASE.substring(0, BASE.length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads from preferences rather than from an instance field, so it reports the last status any
	 * instance wrote, even after the service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return BASE;
	}
	
	/**
	 * Written by the worker thread after a successful load or expand and read by the expand and
	 * save handlers. It is static, so it outlives each service instance.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Mirrors the stored status so that onDestroy on the main thread and broadcastError can read
	 * it without going back to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker is using them. The save path reuses loader for writing.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	// Set to true when a CANCEL action arrives in onStartCommand()
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio275072_PlaylistManager() {
		super("Audio275072_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent with no max-age
	 * extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275072_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Carries the current status name so receivers can tell which phase failed. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is set first and commit() writes synchronously, so the stored status is current
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(BASE.substring(0, BASE.length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when cancelled, failed, stale, not found or on an I/O error. On cancel the
	 * status is left unchanged, so it stays LOADING; hasFailed sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open(), so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				if (loader.isCancelled() || loader.hasFailed()) { return playlist; }
				// For example, with now = 5,000,000 and timestamp = 1,400,000, age is 3,600,000.
				// That passes a one-hour max of 3,600,000 but would be STALE for 3,599,999. A
				// timestamp later than now gives a negative age, which is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0) {
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the playlist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException nf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces loader so that a cancel aimed at the loader now reaches the save. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs one queued intent at a time on the worker thread. Each branch ends by sending exactly
	 * one result broadcast or an error broadcast, except that an expand with saving adds the
	 * save's broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation so observers see a load in progress even if it
			// fails right away.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);

			// loadPlaylist returns null on cancel just as it does on failure, so the cancel flags
			// are checked here to report CANCELLED_LOADING instead of NOT_LOADED.
			if (cancelled || (loader != null && (loader.isCancelled())) || (expander != null && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Not cancelled, so report the result.
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (playlist != null) {
					// The shared playlist is replaced only on a successful load. A failed or stale
					// load keeps the previous one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// The status from loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
			// receivers why nothing was loaded.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);

		//----------------------------------------------------------------------
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken as a snapshot so that the id and metadata used below stay consistent even if
			// the shared playlist is replaced from elsewhere.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = originalPlaylist.id;
			Playlist expandedPlaylist = null;

			// All four ids must be supplied. An id of 0 makes getStringArray throw
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a filename other than "". A missing (null) filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveWhenFinished = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (expander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypesStrings = res.getStringArray(trackTypesResId);

						expander.artwork = originalPlaylist.artwork;
						expander.category = originalPlaylist.category;
						expander.author = originalPlaylist.author;
						expander.copyright = originalPlaylist.copyright;

						expandedPlaylist = expander.expand(filenames, titles, descriptions,
								trackTypesStrings).build();
					}
				}
			}

			// Checked after expand() returns because onStartCommand may have cancelled the
			// expander from the main thread while it was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Not cancelled, so report the result.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before the shared playlist is
				// switched to the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);

				Intent broadcastIntent = null;
				if (expandedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

				// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveWhenFinished) {
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		//----------------------------------------------------------------------
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets this again, or sets ERROR_SAVING if there is no playlist or no
			// filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled. Every broadcast goes through it and stays within
		// the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A busy loader is stopped by setting its state directly, but not while a save is running, so
	 * a save in progress can finish writing.
	 */
	@Override
	public void onDestroy() {
		// Stop a loader that is still busy, unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}

		// Cancel an expander that is still busy.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Cancel requests are handled here, on the main thread, so they take
	// effect while onHandleIntent() is still working on an earlier intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (Audio275072_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This flag makes the load and expand handlers report a cancellation once their
				// current step returns.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still busy.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, and onHandleIntent then ignores its
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

}
