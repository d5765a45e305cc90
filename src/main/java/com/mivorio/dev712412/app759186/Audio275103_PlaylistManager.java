/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, driven by
 * the LOAD, EXPAND, SAVE and CANCEL actions. Each step records its progress through setStatus,
 * which writes both the volatile field and a private SharedPreferences file, so other components
 * can query it through the static readStatus and
 * isExpanding/isLoadingOrExpanding/isSavingOrExpanding helpers without binding to the service.
 * Outcomes are reported as local broadcasts that carry the status name, filename or playlist id. A
 * successful load or expand also replaces the static currentPlaylist, which later EXPAND and SAVE
 * intents read. Cancellation is handled in onStartCommand on the main thread, so it takes effect
 * even while earlier intents are still queued.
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

public class Audio275103_PlaylistManager extends IntentService {
	private static final String PACKAGE_ROOT = "com.mivorio.dev712412.app759186.";
	private static final String BASE_NAME = "Audio275103";
	private static final String CLASS_PREFIX = "PlaylistManager";
	
	/**
	 * Actions and broadcasts share the prefix returned by getActionPrefix, e.g. ACTION_LOAD is
	 * "com.mivorio.dev712412.app759186.Audio275103.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".action.CANCEL";
	
	/**
	 * Extra keys leave out BASE_NAME, so they start
	 * "com.mivorio.dev712412.app759186.PlaylistManager.extra." rather than with the action prefix.
	 */
	private static final String EXTRA_FILENAME = PACKAGE_ROOT + CLASS_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_ROOT + CLASS_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_ROOT + CLASS_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_ROOT + CLASS_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_ROOT + CLASS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_ROOT + CLASS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = PACKAGE_ROOT + CLASS_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_ROOT + CLASS_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_ROOT + CLASS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * This is the action prefix without its trailing dot, and the file stores only the STATUS key.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX;
	private static final String PREF_STATUS = "STATUS";
	
	// Volatile so that we get the most up-to-date version
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is replacing or using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	public Audio275103_PlaylistManager() {
		super("Audio275103_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PACKAGE_ROOT + BASE_NAME + "." + CLASS_PREFIX + ".";
	}

	/**
	 * Returns UNKNOWN when the preferences lack the key, for example before any action has run.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default status is UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			} 
		}
		return status;
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; a stale, cancelled, missing or failed
	 * load returns null, and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open without an exception leaves status unchanged and returns null.
				// A failed one sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge one day (86,400,000 ms) and a timestamp two days old, age is
					// 172,800,000, so the status is STALE and nothing is read; a timestamp in the
					// future gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running, so a save in progress is not marked cancelled;
		// an expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so a playlist read just before a
					// cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from whatever playlist the last load or expand left; without
				// one, the error broadcast carries neither filename nor id.
				Playlist base = currentPlaylist;
				String basePlaylistId = null;
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else {
					basePlaylistId = base.id;
					// All four array ids must be supplied, because 0 is not a valid resource id
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// The flag is set by a CANCEL handled in onStartCommand and is never cleared,
					// so every later EXPAND handled by this instance stops here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the base's id, title, description, image, author
							// and link, and builds tracks from the four parallel arrays.
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = base.description;
								expander.imageUrl = base.imageUrl;
								expander.author = base.author;
								expander.link = base.link;
								playlist = expander.expand(files,
									titles,
									descriptions,
									trackTypes)
									.build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion is reported as
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the base playlist, while the broadcast
							// carries the id of the expanded one.
							AudioService.onPlaylistExpanded(base);
							// Now broadcast new playlist
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(broadcast);
							}
							// Runs on the same worker thread after the broadcast, moving the
							// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current when this intent reaches the queue, not when
				// it was sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, we have already set the cancelled flag in
				// onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a later CANCEL or onDestroy acts on this saving loader
			// rather than on an earlier loading one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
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
			}
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so once setStatus returns, readStatus in any component sees
		// the new value.
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so every caller sets the error status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the running worker at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Here we immediately check for a cancel intent and act on it so we
		// will be able to respond to a user cancelling
		// even if our thread is backed up by other intents
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop any running load or expand
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the rest of the PlaylistManager thread
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
