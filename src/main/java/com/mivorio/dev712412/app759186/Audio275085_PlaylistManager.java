/*
 * Runs playlist work on the service's worker thread, one queued intent at a time: a load reads a
 * playlist file, an expand builds a fuller playlist from string-array resources, and a save writes
 * the current playlist back to a file. Results go out as local broadcasts, and every step is also
 * written to shared preferences so other components can poll the status through the static
 * helpers. The playlist passes between intents through a static field, so a load must come before
 * an expand or save. Cancel intents are handled on the main thread in onStartCommand, which sets
 * flags and cancels the loader or expander that the worker is still using.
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

public class Audio275085_PlaylistManager extends IntentService {

	/**
	 * Used as the shared preferences file name and as the base of the action and broadcast names.
	 */
	private static final String PlaylistManagerBase = "com.mivorio.dev712412.app759186.Audio275085.PlaylistManager";
	private static final String PlaylistKeyPrefix = PlaylistManagerBase + ".";
	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String ExtraKeyPrefix = "com.mivorio.dev712412.app759186.PlaylistManager.";
	private static final String StatusKey = "STATUS";
	
	public static final String ACTION_LOAD 		= PlaylistKeyPrefix + "action.LOAD";
	public static final String ACTION_EXPAND 	= PlaylistKeyPrefix + "action.EXPAND";
	public static final String ACTION_SAVE 		= PlaylistKeyPrefix + "action.SAVE";
	public static final String ACTION_CANCEL 	= PlaylistKeyPrefix + "action.CANCEL";

	public static final String EXTRA_FILENAME 				= ExtraKeyPrefix + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID 			= ExtraKeyPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID 			= ExtraKeyPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= ExtraKeyPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= ExtraKeyPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= ExtraKeyPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= ExtraKeyPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 				= ExtraKeyPrefix + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= ExtraKeyPrefix + "extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED        = PlaylistKeyPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = PlaylistKeyPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = PlaylistKeyPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = PlaylistKeyPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR         			= PlaylistKeyPrefix + "broadcast.ERROR";

	/**
	 * Mirrors the value persisted by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent may still be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio275085_PlaylistManager() {
		super("Audio275085_PlaylistManager");
	}
	
	public static String getKeyPrefix() {
		return PlaylistKeyPrefix;		
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component, even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value always comes from
	 * PlaylistStatus.name() in setStatus, so valueOf gets a valid constant name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = contextWrapper.getSharedPreferences(PlaylistManagerBase, MODE_PRIVATE);
		if (prefs != null && prefs.contains(StatusKey)) {
			status = PlaylistStatus.valueOf(prefs.getString(StatusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static so the playlist outlives a single intent: a load sets it, an expand reads it and
	 * replaces it with the expanded one, and a save writes whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
	 * extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio275085_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field is reused for saving, so during SAVING it holds the save loader; the status
	 * check keeps this from marking a save as cancelled.
	 */
	@Override
	public void onDestroy() {
		// Don't preempt a save:
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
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
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: an intent built by createLoadIntent gives 0 here (no age limit); an intent
			// without the extra gives 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel can arrive through the flag or through either worker object, so any one
				// of them turns this load into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio275085_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else {
				// A null or empty filename never reaches the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding needs the playlist left by an earlier load; without it the outer else
			// reports ERROR_EXPANDING with no id.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loadedPlaylist = getLoadedPlaylist();
			String loadedPlaylistId = null;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			
			Playlist expandedPlaylist = null;
			
			if (loadedPlaylist != null) {
				loadedPlaylistId = loadedPlaylist.id;
				// Each id defaults to 0, which is not a valid resource id, so a caller must supply
				// all four or getStringArray throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a null filename still passes this test,
				// but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander keeps the loaded playlist's id, title and metadata and
							// builds a new playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				}
					
				// expander.cancel() may run on the main thread while expand is in progress, so a
				// cancel is checked before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist from before the expansion; the static
					// field is replaced with the expanded one only afterwards.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio275085_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Runs on the same worker thread, so the status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING before the next queued intent starts.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null loaded playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
	 * work already running on the worker thread; the cancel intent itself does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The stop leads to onDestroy, which cancels again any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null on cancel, failure, stale age, missing file or I/O error. A cancel reported by
	 * the loader leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			final long currentTime = System.currentTimeMillis();
			loader.open(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()){
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// Example: a timestamp written 1,000 ms ago with a max age of 86,400,000 gives age
			// 1,000, so the playlist is read; a timestamp in the future gives a negative age and
			// counts as STALE.
			long playlistAge = currentTime - loader.timestamp;			
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				playlist = null;
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Called only after FRESH has been persisted, so status readers already see the
				// load as done.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader, so a cancel sent now reaches this save loader, except from
			// onDestroy, which skips it while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes to disk at once on the calling thread, so readStatus in another component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status  = value;
		SharedPreferences prefs;
		prefs = getSharedPreferences(PlaylistManagerBase, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(StatusKey, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver gets the reason from the status set just before this call; filename and
		// playlist id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
