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

/**
 * IntentService handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is caught
 * earlier in onStartCommand on the main thread, so the fields shared by both threads are volatile.
 */
public class Audio275086_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275086.PlaylistManager."; 

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 

	/**
	 * Unlike ACTION_PREFIX, this prefix has no Audio275086 segment, so senders and receivers must
	 * use these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275086.PlaylistManager"; 

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; 
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; 


	public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; 
	public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 

	private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
	private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
	private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
	private static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 

	/**
	 * setStatus stores the enum name under this key and getStatus parses it with valueOf, so
	 * renaming a PlaylistStatus constant makes an already stored value throw
	 * IllegalArgumentException.
	 */
	private static final String STATUS_STATE_KEY = "STATUS"; 

	// this is not in any of the saved prefs, so it will be reset to nothing
	// when the app is restarted
	private static Playlist currentPlaylist; 

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds an intent to start the service with the request to load the given playlist file. 
	 *
	 * @param context the context used to build the intent.
	 * @param theFilename the file to load.
	 */
	static Intent createLoadIntent(Context context, String theFilename) {
		// use an explicit Intent so that only this service receives it
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio275086_PlaylistManager.class);
		loadIntent.putExtra(INTENT_EXTRA_FILENAME, theFilename);
		// 0 means no age limit, overriding the default that onHandleIntent uses when this extra is
		// absent.
		loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent; 
	}

	/** 
	 * Loads a previously saved playlist from the given file.
	 * 
	 * @param theFilename  The filename to load the playlist from.
	 * @param theMaxAgeMilliSec  the maximum age in milliseconds that can have passed between when 
	 * the playlist was last saved and when it is loaded. If the value is 0 or less, there is no maximum 
	 * age limit and any playlist file no matter how old will be loaded. Otherwise, if the time 
	 * since the playlist was saved exceeds the given milliseconds then the playlist 
	 * is treated as stale and will not be loaded. 
	 * 
	 * @return the loaded playlist instance if the loading was successful
	 * or null if unsuccessful, stale or cancelled.
	 */
	private Playlist loadPlaylist(String theFilename, 
			long theMaxAgeMilliSec) {

		Playlist aPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading. A timestamp in the future gives a negative age
				// and counts as stale: with a 1000 ms limit, now 7000 and saved at 5000 gives age
				// 2000 (stale), and saved at 8000 gives -1000 (also stale).
				long aPrevTime = System.currentTimeMillis(); 

				loader.open(this, theFilename);

				// A cancelled load leaves the status as the caller set it, and one that failed
				// without an exception sets ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// the loading was not cancelled and did not fail
					long anAge = aPrevTime - loader.timestamp; 

					if ((theMaxAgeMilliSec > 0) && ((anAge < 0) || (anAge > theMaxAgeMilliSec))) {
						setStatus(PlaylistStatus.STALE); 
					}
					else {
						// the age of the playlist is fine so it hasn't expired yet
						// or there is no maximum age limit
						aPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
						
						// notify the AudioService that the playlist is now loaded
						AudioService.onPlaylistLoaded(aPlaylist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING); 
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}

		return aPlaylist; 
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running; it is UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper theContextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 

		SharedPreferences someSettings = theContextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);

		if ((someSettings != null) && someSettings.contains(STATUS_STATE_KEY)) {
			String value = someSettings.getString(STATUS_STATE_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value); 
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}

	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

	private void savePlaylist(Playlist thePlaylist, String theFilename) {
		boolean wasSavingSuccessful = false; 

		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if ((thePlaylist != null) && (theFilename != null) && !"".equals(theFilename)) {
			wasSavingSuccessful = true; 
			// SAVING is set before the loader exists, so onDestroy sees it and does not mark this
			// loader cancelled.
			setStatus(PlaylistStatus.SAVING); 

			// The loader field is reused for saving, so CANCEL handling in onStartCommand reaches
			// this instance too.
			loader = new Playlist.PlaylistLoader(thePlaylist);

			if (loader != null) {
				try {
					loader.save(this, theFilename);
					setStatus(PlaylistStatus.SAVED); 

					// broadcast intent for interested activities
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, theFilename);
					broadcastManager.sendBroadcast(broadcastIntent);			
				} 
				catch (IOException e) {
					wasSavingSuccessful = false; 
					e.printStackTrace();
				}
			}
		}

		if (!wasSavingSuccessful) {
			// broadcastError reports the in-memory status, so setStatus must come first.
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(theFilename, null);
		}
	}

	private void setStatus(PlaylistStatus theNewStatus) {
		// This in-memory copy is what the error and NOT_LOADED broadcasts report.
		status = theNewStatus;

		// persist the status so that it can be queried through getStatus
		SharedPreferences someSettings = getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);

		if (someSettings != null) {
			SharedPreferences.Editor  anEdit = someSettings.edit();

			if (anEdit != null) {
				anEdit.putString(STATUS_STATE_KEY, theNewStatus.name());

				// commit writes synchronously, which is acceptable because this runs on the worker
				// thread.
				anEdit.commit();
			}
		}
	}

	private void broadcastError(String theFilename, String aPlaylistId) {
		// broadcast error intent for interested activities
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when
		// non-null.
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (theFilename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, theFilename);
		}
		if (aPlaylistId != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);						
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper theContextWrapper) {
		return (getStatus(theContextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus aStatus = getStatus(theContextWrapper);

		return ((aStatus == PlaylistStatus.LOADING)
				|| (aStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus aStatus = getStatus(theContextWrapper);

		return ((aStatus == PlaylistStatus.SAVING)
				|| (aStatus == PlaylistStatus.EXPANDING));
	}

	public Audio275086_PlaylistManager() {
		super("Audio275086_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() { 
		// Called by the system to notify a Service 
		// that it is no longer being used and is being removed.

		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); 
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); 
				final String aFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default applies only when the extra is absent; intents from createLoadIntent
				// always carry 0.
				final long aMaxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((aFilename != null) && !"".equals(aFilename)) {
					Playlist aPlaylist = loadPlaylist(aFilename, aMaxAgeMillis); 

					// Cancellation is checked before the result, so a playlist that did load is
					// still dropped and reported as CANCELLED_LOADING. An expander left cancelled
					// by an earlier EXPAND also counts.
					if (cancelled || ((loader != null) && loader.isCancelled()) 
							|| ((expander != null) && expander.isCancelled())) {
						// cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(aFilename, null);
					}
					else if (aPlaylist != null) {
						if (aPlaylist != null) {
							// broadcast intent for interested activities
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a load that succeeded and was
							// not cancelled.
							currentPlaylist = aPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, aFilename);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, aPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}
					}
					else {
						// no playlist was returned, so it was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, aFilename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				}
				else {
					// invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(aFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 

				// EXPAND works on the static currentPlaylist, so a LOAD must have succeeded, or
				// setCurrentPlaylist been called, earlier in this process.
				Playlist aPlaylist = currentPlaylist;

				if (aPlaylist != null) {
					String aPlaylistId = aPlaylist.id;
					Playlist anExpandedPlaylist = null;
					boolean isSaveNeeded = false;

					// get arguments from intent
					int aFilesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int aTitlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int aDescriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int aTrackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String aFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					isSaveNeeded = !("".equals(aFilename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// a cancel intent was received before the expand intent 
						// was processed, so the expand intent is not carried out
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, aPlaylist.id);
						return;
					}
					else if (aPlaylist != null) {
						Resources someResources = this.getResources();

						if (someResources != null) {
							expander = new Playlist.PlaylistExpander(aPlaylist.id,
									aPlaylist.title); 

							if (expander != null) {
								// get the resource string arrays for filenames, titles, descriptions, and track 
								// types and expand the playlist

								String[] aFiles = someResources.getStringArray(aFilesResId);
								String[] aTitles = someResources.getStringArray(aTitlesResId);
								String[] aDescriptions = someResources.getStringArray(aDescriptionsResId);
								String[] aTrackTypes = someResources.getStringArray(aTrackTypesResId);

								// copy the current playlist's settings into the expander
								expander.author = aPlaylist.author;
								expander.album = aPlaylist.album;
								expander.artwork = aPlaylist.artwork;
								expander.genre = aPlaylist.genre;

								anExpandedPlaylist = expander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, aPlaylistId);
					}
					else if (anExpandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED); 	

						// notify the AudioService that the playlist is now expanded
						AudioService.onPlaylistExpanded(aPlaylist);					

						if (anExpandedPlaylist != null) {
							// broadcast intent for interested activities
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is replaced before the optional save, so a later SAVE writes
							// the expanded playlist.
							currentPlaylist = anExpandedPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, anExpandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}

						if (isSaveNeeded) {
							// Saving moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(anExpandedPlaylist, aFilename);
						}
					}
					else {
						// no playlist was returned, so it was not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, aPlaylistId);
					}
				}			
				else {
					// there is no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); 
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread when the intent arrives, so CANCEL takes effect while an
	 * earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// respond to cancel as soon as possible if there is a cancel intent in the queue
		// or currently being handled so that we don't have to wait
		// for another playlist to be handled before processing the cancel

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; 
				
				// if there is a loading action happening then cancel it 
				// so that it can quit early
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// if there is an expanding action then cancel it 
				// so that it can quit early
				if (expander != null) {
					expander.cancel();
				}

				// also set the service to be destroyed
				stopSelf();
			}
		}

		// CANCEL is still queued through super and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
