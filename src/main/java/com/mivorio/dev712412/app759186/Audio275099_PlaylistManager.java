/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts that carry the filename, the playlist id or the
 * status name. Every step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static helpers can check progress from any context without a service
 * instance. A loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND reads
 * as its compact input and SAVE writes out, so a LOAD or setSharedPlaylist call must come before
 * those actions. CANCEL is acted on in onStartCommand, without waiting in the queue.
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

public class Audio275099_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.LOAD";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	/**
	 * A max age of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.EXPAND";
	
	/**
	 * Resource IDs of the four string arrays that EXPAND passes to the expander, in files, titles,
	 * descriptions, types order.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys put on outgoing broadcasts; receivers read the id and the status name through
	 * them.
	 */
	private static final String PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	
    /**
     * Preferences file holding the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager";
    
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getSharedPlaylist and setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread; once cancelled is set, it stays true
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275099_PlaylistManager() {
		super("Audio275099_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means a playlist loaded through this intent is never reported as STALE,
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failed open, stale file, missing file or IOException. Example: with
	 * maxAgeMillis 86,400,000 (one day), a timestamp 90,000,000 ms before now is STALE, and so is
	 * a timestamp in the future. A cancelled open returns null but leaves the status as LOADING; a
	 * failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before the open call, so the time spent opening is not
				// counted in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the playlist in
				// sharedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works from any context; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * The ACTION_ and BROADCAST_ strings begin with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a status read through readStatus right after this call
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so receivers can tell the CANCELLED_ and ERROR_ cases apart;
	 * the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on IOException, it ends in
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist being saved; because status is SAVING, onDestroy
			// leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the input check fails or when save throws, since only the success path
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * All three helpers compare only the last persisted status, written by setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, which runs before any onHandleIntent call, so every broadcast below has
		// a manager.
		broadcastManager  = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any unfinished work; a running save is left to complete.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through cancel().
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs as each intent arrives, while
			// onHandleIntent would reach it only after the queued jobs finish.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation, so even an empty filename moves through
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from any source wins over a loaded playlist, so a playlist that
				// finished loading is dropped and CANCELLED_LOADING is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Broadcast the result.
				        Intent bcastIntent = new Intent();
				        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// sharedPlaylist is set before sending, so a receiver calling
						// getSharedPlaylist gets this playlist.
						sharedPlaylist = playlist;
				        bcastIntent.putExtra(EXTRA_FILENAME, filename);
				        bcastIntent.putExtra(PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else {
					// Load failed.
 			        Intent bcastIntent = new Intent();
			        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
			        bcastIntent.putExtra(PLAYLIST_STATUS, status.name());
			        bcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on whatever playlist sharedPlaylist holds; when it is null, the job
				// ends in ERROR_EXPANDING with a null id.
				Playlist compactPlaylist = Audio275099_PlaylistManager.sharedPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				if (compactPlaylist != null) {
					playlistId = compactPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "" does not equal null; with the
					// save flag set, savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received earlier in this instance stops the job before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;
					}
					else if (compactPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
							if (expander != null) {
								// The default ID of 0 matches no resource, so getStringArray
								// throws Resources.NotFoundException unless the caller supplies
								// all four IDs.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);
								// These playback settings and the current index are copied so the
								// expanded playlist keeps the compact one's state.
								expander.shuffleMode = compactPlaylist.shuffleMode;
								expander.continuous = compactPlaylist.continuous;
								expander.repeatMode = compactPlaylist.repeatMode;
								expander.currentIndex = compactPlaylist.currentIndex;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
				if (compactPlaylist != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the compact playlist, not the expanded one.
					AudioService.onPlaylistExpanded(compactPlaylist);
					// Broadcast the result.
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					bcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcastIntent);
					
					// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With sharedPlaylist null, savePlaylist moves straight from SAVING to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename );
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
}
