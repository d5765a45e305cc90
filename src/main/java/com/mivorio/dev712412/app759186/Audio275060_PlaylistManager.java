/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time. Each step records its progress with setStatus, which keeps a volatile
 * field and a SharedPreferences entry in step, and reports the outcome as a local broadcast. LOAD
 * reads a file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four
 * string-array resources on top of the static loadedPlaylist and can chain into a save. SAVE
 * writes loadedPlaylist to a file. CANCEL is handled in onStartCommand on the main thread, which
 * flags the loader and expander so the worker sees the cancellation once its current step returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275060_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set, it stays true for this service instance, so later LOAD and EXPAND intents handled
	 * by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy reads it, and every
	 * broadcast carries its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the current load or save, replaced by each one, so the cancel paths always target
	 * the latest I/O.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a service instance and is shared with callers of getLoadedPlaylist
	 * and setLoadedPlaylist. A successful LOAD sets it, EXPAND replaces it with the expanded
	 * playlist, and SAVE writes it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an {@code Intent} for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275060_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 = no age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string above begins with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app759186.Audio275060.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275060.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275060.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	public Audio275060_PlaylistManager() {
		super("Audio275060_PlaylistManager");
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; it is set before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a running load or expansion; a playlist being saved is left to finish
		if (status != PlaylistStatus.SAVING && playlistIo != null
						&& (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action fall through with no effect, including CANCEL, which
		// super.onStartCommand still queues.
		if (intent != null)  {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day; createLoadIntent always passes 0, which
				// turns the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Null or empty name: ERROR_LOADING is broadcast, and the file name is left out
				// when it is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// loadPlaylist sets the status itself and returns null when the file is stale,
					// missing or failed, or when the load was cancelled.
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// loadedPlaylist may be null if file is not found
					if (!this.cancelled && ((playlistIo == null || !playlistIo.isCancelled()) &&
									(playlistExpander == null || !playlistExpander.isCancelled()))) {
						// A null result sends NOT_LOADED with the status loadPlaylist left, for
						// example STALE or NOT_FOUND.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast so a receiver can fetch the object
								// with getLoadedPlaylist; the broadcast carries only its id.
								Audio275060_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation is checked only after the load returns, so a cancelled load
						// ends here with no LOADED broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setLoadedPlaylist cannot change which playlist
				// is expanded partway through.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The four arrays are passed to expand in parallel, so the caller must supply
					// all four ids; 0 is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra and a non-empty name; a null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.author = playlist.author;
									playlistExpander.copyright = playlist.copyright;
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancellation seen after expand returns wins over a non-null result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, before loadedPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio275060_PlaylistManager.loadedPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Nothing was loaded yet, so the error broadcast has neither a file name nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the write, so onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)  {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					// Unlike onDestroy, this marks the loader cancelled even during a save.
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, final long maxAge) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The time is taken before open, so the age is measured from before the file is
				// read.
				final long now = System.currentTimeMillis();
				playlistIo.open(this, fileName);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					final long age = now - playlistIo.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old, age
					// exceeds maxAge, so the status is STALE and null is returned. A timestamp in
					// the future gives a negative age and is also STALE. With maxAge 0 the
					// playlist is always read.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistIo.hasFailed()) {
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
	 * Needs a non-null playlist and a non-empty file name; otherwise it broadcasts ERROR_SAVING
	 * without writing.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces playlistIo, so a later cancel targets this
			// save.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, fileName);
					// SAVED and its broadcast follow only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sends whatever status is current, so each caller calls setStatus before this; a null file
	 * name or playlist id is left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Installs the playlist that later EXPAND and SAVE intents will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio275060_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio275060_PlaylistManager.loadedPlaylist;
	}

}
