/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * started by intents whose actions and extras are the constants declared here. Each job records
 * its progress through setStatus, which keeps the status in a volatile field and also in shared
 * preferences, so the static readStatus helpers can report it without a service instance. Results
 * go out as local broadcasts, and failures and cancellations go through broadcastError with the
 * status name. The loaded or expanded playlist is kept in a static field shared with callers. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander and stops the service.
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

public class Audio275097_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast name; the extras use a separate namespace without the
	 * class part.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275097.PlaylistManager.";
	/**
	 * Loader for the current load or save job; volatile because onStartCommand and onDestroy read
	 * it on the main thread and mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent; nothing in this class resets it, so later load and expand jobs in
	 * the same service instance also report as cancelled.
	 */
	private volatile boolean cancelled;
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275097.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio275097_PlaylistManager() {
		super("Audio275097_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on stale, missing, unreadable, cancelled or failed input. For cancelled loads
	 * the status is left unchanged, normally LOADING; failed loads set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxMillis) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {

			try {
				// Taking the time before open keeps the time spent opening out of the age. With
				// maxMillis of one day (86,400,000) and a file stamped two days earlier, diff is
				// 172,800,000, so the result is STALE; a timestamp ahead of now gives a negative
				// diff and is also STALE.
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!(storage.isCancelled() || storage.hasFailed())) {
					long diff = now - storage.timestamp;
					if ((maxMillis <= 0) || ((diff >= 0) && (diff <= maxMillis))) {
						playlist = storage.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// stores it and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any component with a context;
	 * with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				String statusName = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is marked
		// cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents that omit the max age get a one-day limit, while createLoadIntent always
				// passes 0 to accept any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, because onStartCommand may have flagged the
					// loader or set cancelled while it ran; cancellation wins over any loaded
					// result.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getCurrentPlaylist already see it.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					// Captured before expansion so the cancel and error broadcasts can name the
					// playlist being expanded.
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a missing one does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);

								// Playback settings are copied from the current playlist onto the
								// expander before expand and build run.
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.currentPosition = currentPlaylist.currentPosition;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand takes precedence over any result that expand
					// returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion, because
							// currentPlaylist is only replaced below.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Saving runs on the same worker thread, moving the status on from
								// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. This is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel intents are intercepted here on the main thread, before IntentService queues
		// them, so they can reach a job already running on the worker thread; the intent still
		// goes to super and onHandleIntent then ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage with a loader that wraps the playlist makes the save the target of
			// a cancel from onStartCommand; onDestroy skips it while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio275097_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Use Intents for broadcasting errors
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
}
