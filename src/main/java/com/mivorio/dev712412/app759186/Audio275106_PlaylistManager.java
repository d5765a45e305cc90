/*
 * Handles load, expand and save requests for one playlist on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Every status change is stored both in a
 * volatile field and in private SharedPreferences, so static helpers such as readStatus can query
 * it from other components. The working playlist lives in a static field: LOAD fills it, EXPAND
 * builds a larger copy from resource string arrays and replaces it, and SAVE writes it to a file.
 * A CANCEL intent is caught in onStartCommand, which flags the current worker and expander so that
 * onHandleIntent reports a cancelled status for the request in progress.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275106_PlaylistManager extends IntentService {

  public static String getActionPrefix() {
    return "com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.";
  }

  
  /**
   * Set in onCreate; every broadcast in this class goes through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
	/**
	 * Holds the value last written by setStatus; broadcastError and the not-loaded broadcast send
	 * its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader playlistWorker;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later LOAD or EXPAND requests on the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and kept after the service stops; EXPAND and SAVE
	 * read whatever an earlier LOAD or setLoadedPlaylist put here.
	 */
	private static Playlist loadedPlaylist;
	
	// Cancel requests are handled here so they take effect while another request is being processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a request
			// already running on the worker thread.
			if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistWorker != null) {
					playlistWorker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio275106_PlaylistManager() {
		super("Audio275106_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check, because loadPlaylist only tests ages when
	 * the maximum is above zero; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.LOAD", null, context, Audio275106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. Every path but cancel sets a
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistWorker = new Playlist.PlaylistLoader();
		if (playlistWorker == null) {
			return null;
		}
		try {
			// The time is taken before open, so the file's age is measured from the start of the
			// load.
			long timeNow = System.currentTimeMillis();
			playlistWorker.open(this, filename);
			if (playlistWorker.isCancelled() || playlistWorker.hasFailed()) {
				if (playlistWorker.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With a timestamp 3000 ms before now and a maximum of 2000, the age is 3000 and gives
			// STALE; a timestamp in the future gives a negative age, which is also STALE.
			long fileAgeMillisecs = timeNow - playlistWorker.timestamp;
			if (maxAgeMillisecs > 0) {
				if ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistWorker.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Only the exception paths reach this line, so the result is null with NOT_FOUND or
		// ERROR_LOADING stored.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// the error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistWorker = new Playlist.PlaylistLoader(playlist);
			if (playlistWorker == null) {
				return;
			}
			try {
				playlistWorker.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached both for rejected input and when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

 	/**
 	 * Gives UNKNOWN when no status has been stored yet or the preferences object is null.
 	 */
 	static PlaylistStatus readStatus(ContextWrapper context) {
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return	(status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return	(status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which step failed and why.
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
	    	(playlistWorker != null) && 
			(playlistWorker.isPending() || playlistWorker.isRunning())) {
			playlistWorker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && 
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.LOAD".equals(action)) {
		    // LOADING is stored before the filename is checked, so even a bad request passes
		    // through it.
		    setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
			// Without the extra, a file older than one day counts as stale.
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of three cancel signals gives CANCELLED_LOADING, even when a playlist was read.
			if (cancelled || 
			    ((playlistWorker != null) && playlistWorker.isCancelled()) ||
			    ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers can fetch it with
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
			    Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
				broadcastIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = loadedPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String loadedPlaylistId = playlistToExpand == null ? null : playlistToExpand.id;
			// Each resource id is 0 when its extra is absent.
			int filesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if ((playlistToExpand != null) &&
					 (getResources() != null)) {
			    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
			    if (playlistExpander != null) {
				    String[] files = getResources().getStringArray(filesResId);
                    String[] titles = getResources().getStringArray(titlesResId);
                    String[] descriptions = getResources().getStringArray(descriptionsResId);
                    String[] types = getResources().getStringArray(trackTypesResId);
                    // Playback settings are copied so the expanded playlist keeps the mode, track
                    // and position of the one it replaces.
                    playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                    playlistExpander.currentIndex = playlistToExpand.currentIndex;
                    playlistExpander.repeatMode = playlistToExpand.repeatMode;
                    playlistExpander.currentPosition = playlistToExpand.currentPosition;
				    playlist = playlistExpander.expand(files, titles, descriptions, types).build();
			    }
			}
            // The expander can be cancelled from onStartCommand while expand runs, so this check
            // comes after building.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist from before expansion, while the static field
				// is switched to the new one below.
				AudioService.onPlaylistExpanded(playlistToExpand);
				if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				loadedPlaylist = playlist;
    				broadcastIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
				// Saving starts after the expanded broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
			return;
		}
		if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds at this moment; a null playlist ends as
			// ERROR_SAVING.
			Playlist playlistToSave = loadedPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename); 
			return;
		}
		// Cancel was already acted on in onStartCommand, so nothing is left to do on the worker
		// thread.
		if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}
}
