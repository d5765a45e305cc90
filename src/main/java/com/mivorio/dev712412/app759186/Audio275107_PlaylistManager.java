/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves it to a file. Each of these reports its
 * outcome as a local broadcast whose action starts with getActionPrefix(). The loaded or expanded
 * playlist is kept in a static field shared by every instance, so an expand or save works on
 * whatever the last load or expand left there. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static helpers read from any
 * component. A cancel intent is caught in onStartCommand on the main thread, before it is queued,
 * and flags the running loader or expander.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist requests and bringing the
 * results back to the UI thread with a {@link LocalBroadcastManager}.
 */
public class Audio275107_PlaylistManager extends IntentService {

	/**
	 * Get the action name prefix for actions that can be used to broadcast
	 * results back to the calling activity/service/receiver.
	 *
	 * @return The value to use to preface actions for broadcasting results.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast constant in this class is this string plus a suffix, for
		// example the prefix followed by "action.LOAD".
		return "com.mivorio.dev712412.app759186.Audio275107.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

	/**
	 * Actions of the broadcasts sent back; each carries CATEGORY_DEFAULT plus, where known, the
	 * filename, playlist id or status extras.
	 */
	private static final class Broadcasts {
			private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
			private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
			private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
			private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
			private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	}

	/**
	 * Set by a successful load or expand and read by expand and save, and by callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because these are shared between the main thread (onStartCommand, onDestroy) and
	 * the worker thread running onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio275107_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio275107_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio275107_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so any component can poll progress without
	 * binding; gives UNKNOWN when nothing is stored yet. The stored text must be an enum constant
	 * name, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275107.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is the one savePlaylist created for writing, so it is
		// left alone; any other pending or running load or expansion is cancelled as the service
		// goes away.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the requests to load, expand or save the playlist.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day, 24*60*60*1000 = 86,400,000 ms, when the intent lacks the
				// extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even a fully read playlist is dropped and
					// reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcasts.ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published only on this path, so a cancelled or failed load leaves
							// the previous shared playlist in place.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(Broadcasts.ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
						// receivers why.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; the static is replaced with the expanded one
				// only after the expander succeeds.
				Playlist currentPlaylist = Audio275107_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each id is 0 when the extra is absent, which is not a valid resource id, so
					// all four must be supplied for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename passes this test and then ends in ERROR_SAVING inside
					// savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) { 
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playback state is copied over, so the expanded playlist keeps
								// the same track index, position, repeat and shuffle settings.
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.currentPosition = currentPlaylist.currentPosition;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because a cancel from onStartCommand or
					// onDestroy can land while expand runs on this thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the pre-expansion snapshot, since the local variable shadows
						// the static field that is replaced just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcasts.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio275107_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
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
				// Saves whatever the shared field holds; a null playlist or a missing filename
				// makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check the Action to see if we need to cancel the running work.
		if (intent != null) {
			// Handled here because IntentService runs queued intents one at a time, so a queued
			// cancel would only be seen after the work it should stop. The intent still goes to
			// super, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Stays true for the rest of this instance, so a later load handled by it also
				// reports CANCELLED_LOADING.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled open returns null with the status still LOADING; onHandleIntent then
				// sees the cancelled loader and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return null;				

				long ageMillis = now - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago,
				// ageMillis exceeds the limit and the result is STALE. A timestamp later than now
				// gives a negative age, which is also STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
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

	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast;
		// A null playlist, a null filename or an empty filename all skip the write and fall
		// through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which onDestroy then leaves alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcast = new Intent();
				broadcast.setAction(Broadcasts.ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps the success path from reaching the error report below; an
				// IOException falls through to it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Broadcasts.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status field as it stands, so each caller sets the error status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275107.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the worker goes
				// on, and getStatus callers see it.
				editor.commit();
			}
		}
	}
}
