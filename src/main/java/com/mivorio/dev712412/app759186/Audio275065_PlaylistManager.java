/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. The static sharedPlaylist is the hand-off point: a successful load or expand
 * stores its result there, and the expand and save actions read their input from it. Cancel
 * intents act from the main thread in onStartCommand through the volatile loader, expander and
 * cancelled fields.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275065_PlaylistManager extends IntentService {
	/**
	 * Loader of the current load or save, replaced by each loadPlaylist and savePlaylist call;
	 * volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
	 * so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel intent and not cleared in this instance, so every later load or expand
	 * handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives service instances; written by setSharedPlaylist and by both success
	 * broadcasts, read as input by the expand and save actions.
	 */
	private static Playlist sharedPlaylist;

	public Audio275065_PlaylistManager() {
		super("Audio275065_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist read the file however old it is; without this extra the
	 * 24-hour default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio275065_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (preferences!= null && preferences.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_STATUS, status.name());
				// commit() writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		// Broadcast actions are this prefix plus a BROADCAST_ name, e.g. TAG + ".broadcast.ERROR",
		// and receivers must register that full string.
		return TAG + '.';
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any request is handled, since every result is sent through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier request is still being handled on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels anything still pending or running
				// except a save.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Copied to a local so the null check and the state change act on the same loader even
			// if the worker replaces the field meanwhile.
			Playlist.PlaylistLoader loader = playlistIo;
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same PlaylistManager, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than 24 hours counts as stale; createLoadIntent
			// sends 0, which disables the age check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_24_HOURS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist was read.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					// A null playlist without cancellation means a stale, missing or unreadable
					// file; the status extra carries which one loadPlaylist recorded, e.g. STALE
					// or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// A null or empty filename is an error; the filename extra is left out when it is
				// null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The playlist to expand comes from the shared slot, not from the intent.
			Playlist playlistToExpand = sharedPlaylist;
			int songFileNamesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = "";
			boolean save = false;

			if (playlistToExpand != null) {
				songFileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still gives true here when the flag is set, and the later save
				// then ends in savePlaylist's ERROR_SAVING branch.
				save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// Assigned to the field before expand runs so that a cancel from the main
						// thread can reach it.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] songFileNames = res.getStringArray(songFileNamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Album-level fields are copied from the source playlist; the
							// per-track arrays come from the four resource ids.
							expander.artist = playlistToExpand.artist;
							expander.year = playlistToExpand.year;
							expander.album = playlistToExpand.album;
							expander.image = playlistToExpand.image;
							playlist = expander.expand(songFileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, as in the load path.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					// The expanded playlist becomes sharedPlaylist here, before any save.
					broadcastPlaylistExpanded(playlist);
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in sharedPlaylist; savePlaylist reports ERROR_SAVING if it is null
			// or the filename is null or empty.
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader per call; keeping it in the field lets onStartCommand and onDestroy cancel
		// it.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The time is taken before opening, so the file's age does not include the time
				// open takes.
				final long now = System.currentTimeMillis();
				playlistIo.open(this, filename);
				// On cancel the status stays LOADING here. The caller checks for cancellation itself.
				if (playlistIo.isCancelled()) return null;
				if (playlistIo.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
				// Example with the 24-hour default of 86,400,000 ms: a file stamped 2 hours ago
				// has age 7,200,000 and is read as FRESH; one stamped 30 hours ago, or with a
				// future timestamp giving a negative age, is STALE and not read.
				long playlistAge = now - playlistIo.timestamp;
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					playlist = playlistIo.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told of the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND rather than ERROR_LOADING; this catch must stay
				// above the IOException one because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Set again because the expand path arrives here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistIo with a loader wrapping this playlist; while status is SAVING,
			// onDestroy leaves it running.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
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
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers can fetch the playlist through getSharedPlaylist
		// when they handle the broadcast.
		sharedPlaylist = playlist;
		// Include the filename so receivers know which playlist this is.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		// Include the ID so receivers know which playlist this is.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * Either identifier may be null and is then left out; the status extra reflects whatever
	 * setStatus last recorded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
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
	
	/**
	 * Also the SharedPreferences file name and the prefix for the action strings.
	 */
	public static final String TAG = "com.mivorio.dev712412.app759186.Audio275065.PlaylistManager";

	public static final String PREF_PLAYLIST_STATUS = "STATUS";
	
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	public static final String ACTION_LOAD_PLAYLIST = TAG + ".action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = TAG + ".action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = TAG + ".action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * Extras use a different prefix from TAG, so senders must use these constants rather than
	 * build names from TAG.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 86,400,000 ms; the factors are int literals, and the product fits in an int.
	 */
	private static final long MILLISECS_PER_24_HOURS = 24 * 60 * 60 * 1000;
}
