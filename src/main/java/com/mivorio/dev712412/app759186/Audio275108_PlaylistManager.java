/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers. The loaded or expanded playlist is kept in a static field shared with
 * callers, and EXPAND and SAVE work on whatever that field holds, so a LOAD has to succeed first.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread checks.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275108_PlaylistManager extends IntentService
{
	private static final String	ACTION_PREFIX		= "com.mivorio.dev712412.app759186.Audio275108.PlaylistManager.";
	private static final String	PREFS_NAME			= "com.mivorio.dev712412.app759186.Audio275108.PlaylistManager";
	private static final String	EXTRA_PREFIX		= "com.mivorio.dev712412.app759186.PlaylistManager.";
	private static final String	ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	private static final String	ACTION_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	ACTION_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	ACTION_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String	ACTION_PLAYLIST_NOT_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	ACTION_ERROR		= ACTION_PREFIX + "broadcast.ERROR";

	private static final String	EXTRA_FILENAME		= EXTRA_PREFIX + "extra.FILENAME";//Filename for playlist to use
	private static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";//Should we save after expanding playlist?
	private static final String	EXTRA_STATUS		= EXTRA_PREFIX + "extra.STATUS";//Sent with error and not-loaded broadcasts
	private static final String	EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "extra.PLAYLIST_ID";//Included with LOADED, EXPANDED and ERROR broadcasts
	/**
	 * Preference key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Mirrors the persisted status so broadcastError and sendPlaylistNotLoadedBroadcast can attach
	 * the current value; it is volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; the main thread marks it cancelled, so the worker
	 * thread's current loader has to stay reachable here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Shared across instances: set after a successful load or expand, and read by EXPAND, by SAVE
	 * and by callers through the static accessors.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come from setStatus via
	 * name(), so valueOf parses them back; any other string would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public Audio275108_PlaylistManager()
	{
		super("Audio275108" + "_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write is not marked cancelled, while pending or
		// running loads and expands are stopped so the worker thread can bail out.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275108_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because IntentService queues intents, so
			// a CANCEL would otherwise wait until the work it is meant to stop had finished.
			if (ACTION_CANCEL.equals(action)) {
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
		// The superclass still queues the CANCEL intent; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent sends 0.
				long maxLoadAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxLoadAgeMilliSecs);
					if(!cancelled) {
						// Checks both the service flag and the helpers' own cancelled state, since
						// a CANCEL can arrive while loadPlaylist is running.
						if((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
							if(playlist != null)
							{
								sendPlaylistLoadedBroadcast(filename, playlist);
							} else {
								// Reached on STALE, NOT_FOUND or ERROR_LOADING, and the status set
								// inside loadPlaylist travels in the broadcast.
								sendPlaylistNotLoadedBroadcast(filename);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist kept by an earlier load; without one the
				// request ends as ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null) {
					String playlistId = playlist.id;
					// Missing resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if(!cancelled) {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// Stored in the field before expanding so a CANCEL on the main
								// thread can reach it; the metadata fields are copied from the
								// source playlist so the built playlist keeps them.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.feedUrl = playlist.feedUrl;
									expander.imageUri = playlist.imageUri;
									expander.options = playlist.options;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					// A cancel during expand ends here, so EXPANDED is never set and nothing is
					// saved.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the pre-expansion playlist; the static playlist is swapped for
						// the expanded one only below, just before the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs only after EXPANDED has been broadcast, so listeners see the
						// expanded playlist first and then SAVED or an error.
						if(save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				// Saves whatever the static playlist holds; a null playlist or an empty filename
				// ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Captured before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filePath);
				if(loader.isCancelled()) {//Load has been interrupted.
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					// Only checked when a positive limit is given, and a timestamp in the future
					// also counts as stale. With a one-day limit (86,400,000 ms) and a file
					// stamped 90,000,000 ms ago, the age exceeds the limit, the status becomes
					// STALE and null is returned.
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its parent IOException so that a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist != null) {
			if(filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// A loader wrapping the playlist does the writing; storing it in the field lets
				// onDestroy and CANCEL see it.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						success = true;
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Every path that did not finish a save, whether from a null playlist, an empty filename
		// or an IOException, reports ERROR_SAVING with the filename.
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before, so receivers can tell a cancel from a
		// failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is updated before sending so that receivers calling
		// getCurrentPlaylist get the new one.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistNotLoadedBroadcast(String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
