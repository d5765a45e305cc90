/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles queued
 * intents one at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences under TAG, so the static queries can
 * read progress without an instance. The playlist is kept in a static field: a successful load or
 * expand replaces it, while expand and save read it. A cancel request arrives through
 * onStartCommand on the main thread and sets volatile flags that the worker checks after each long
 * step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275058_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.mivorio.dev712412.app759186.Audio275058.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * Static, so it outlives any one service instance; setCurrentPlaylist lets other code seed it
	 * before an expand or save.
	 */
	private static Playlist currentPlaylist;
	private static final String EXTRA_BASE = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String STATUS = "STATUS";
	static final String TAG = "com.mivorio.dev712412.app759186.Audio275058.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast put
	 * its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275058_PlaylistManager() {
		super("Audio275058_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs maxAge
	 * > 0, so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275058_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale or missing, when reading throws, or when the loader was
	 * cancelled or failed; a failure sets ERROR_LOADING. The loader goes into the
	 * field so onDestroy and a cancel request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before open so the file's own read time does not add to its age.
			long currentTime = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = currentTime - loader.timestamp;
				// With the one-day default of 86,400,000 ms, a timestamp two days old gives an age
				// of 172,800,000, which is STALE; a timestamp in the future gives a negative age,
				// which is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, falling back to UNKNOWN when there are no prefs or no key;
	 * stored strings come from setStatus as enum names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio275058_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is sent with the filename; a null
	 * playlist, a null or empty name, or an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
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
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from elsewhere right after this sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(STATUS, value.name());
		editor.commit();
	}

	/**
	 * The status comes from the field, so callers must call setStatus before this; filename and id
	 * are added only when non-null.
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
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks go only by the persisted status, so they work from any ContextWrapper
	 * while the service runs or after it has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; a pending or running load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets a working status first, so the static queries show activity while the
		// intent is handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, which fits in an int and is
				// widened to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns; any of the three flags
				// turns the result into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						// Broadcast Playlist now loaded
						Intent newPlaylistIntent = new Intent();
						newPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when the load succeeds.
						currentPlaylist = newPlaylist;
						newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
						newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newPlaylistIntent);
					}
				} else {
					// Broadcast Playlist not loaded
					Intent newPlaylistIntent = new Intent();
					newPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					newPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
					newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newPlaylistIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist and keeps its id, so with no playlist
				// it fails at once.
				final Playlist oldPlaylist = currentPlaylist;
				String basePlaylistId = null;
				if (oldPlaylist != null) {
					basePlaylistId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylistId;
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only if the extra is set and the filename is not the empty string; a null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new playlist takes id, title, author, image, description and link
						// from the old one, plus the tracks from the four resource arrays.
						expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.image = oldPlaylist.image;
							expander.description = oldPlaylist.description;
							expander.link = oldPlaylist.link;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel during expansion discards its result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the old playlist before the shared field is replaced
					// below.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (newPlaylist != null) {
						// Broadcast Playlist now expanded
						Intent newPlaylistIntent = new Intent();
						newPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newPlaylistIntent);
					}
					// The save runs in the same intent, after the EXPANDED broadcast has gone out.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared at that moment; a null one gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Interrupt loader and expander
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on, and its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
