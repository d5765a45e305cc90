/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch from the intent action. LOAD
 * reads a file through a PlaylistLoader and checks how old it is. EXPAND passes four string-array
 * resources, together with the held playlist's arrays, to a PlaylistExpander. SAVE writes the held
 * playlist to a file. The held playlist sits in a static field, so it outlives each service
 * instance; successful loads and expands replace it. Every status change is also written to shared
 * preferences, so the static isXxx queries can read the current phase without a running instance.
 * Cancel requests are handled in onStartCommand on the main thread before the intent is queued, so
 * they take effect while the worker is busy.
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

public class Audio275069_PlaylistManager extends IntentService {
	public Audio275069_PlaylistManager() {
		super("Audio275069_PlaylistManager");
	}

	//-----------------------------------------------------------------------------------------------
	// Constants

	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.";

	/**
	 * Preferences file; the code here only uses the key STATUS, which holds a PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275069.PlaylistManager";

	// Actions:
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extras:
	public static final String EXTRA_DESCRIPTIONS_RESID =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESID =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * A value of zero or less turns off the staleness check. If the extra is absent,
	 * onHandleIntent uses one day, while createLoadIntent always passes 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RESID =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID =
			"com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Broadcasts:
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	//-----------------------------------------------------------------------------------------------
	// Private Fields

	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives between service instances and is shared with the static accessors.
	 * Only successful LOAD and EXPAND runs replace it.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the value persisted by setStatus. The error and not-loaded broadcasts send its name
	 * so receivers can tell why something failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//-----------------------------------------------------------------------------------------------
	// General Methods

	private void broadcastError(String filename, String playlistId)   {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)   {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)   {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on failure, cancellation or a stale file, and sets status to say which. The
	 * loader goes into the field so a cancel from onStartCommand can reach it. The local variable
	 * shadows the static field, which only the caller updates.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null)   {
			try   {
				// Age is measured from before open, so slow file access doesn't count toward the
				// file's age.
				long startTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancel that is not a failure leaves status at LOADING; onHandleIntent then
				// sees isCancelled and sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())   {
					loadedPlaylist = null;
					if (playlistLoader.hasFailed())   {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else   {
					long fileAge = startTime - playlistLoader.timestamp;
					// Example: maxAgeMS is 86,400,000 (one day). A timestamp two hours old gives a
					// fileAge of 7,200,000 and is read. One 25 hours old gives 90,000,000, which
					// is STALE. A timestamp in the future gives a negative age and is also STALE,
					// unless maxAgeMS ≤ 0.
					if (maxAgeMS <= 0L || (fileAge >= 0L && fileAge <= maxAgeMS))   {
						loadedPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called here, before onHandleIntent stores the playlist in the static
						// field and broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else   {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)   {
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)   {
				e.printStackTrace();
				loadedPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)   {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null   &&   prefs.contains("STATUS"))   {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		return currentStatus;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast that carries the filename, if there is one. An IOException takes the
	 * same error path. Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)   {
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error)   {
			// Set before writing so isSavingOrExpanding reports true during the write, and so
			// onDestroy leaves the loader's state alone.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)   {
				return;
			}
			else   {
				try   {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)   {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error)   {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are updated together. commit blocks until the write finishes,
	 * which is acceptable because every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus)   {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)   {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)   {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	// Static Methods

	/**
	 * Creates an intent, setting the action and extras.
	 *
	 * @param context       The context.
	 */
	static Intent createLoadIntent(Context context, String filename)   {
		// Max age 0 disables the staleness check, so a load started this way accepts a file of any
		// age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()   {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist)   {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()   {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)   {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)   {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING   ||
		       currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)   {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING   ||
		       currentStatus == PlaylistStatus.EXPANDING;
	}

	//-----------------------------------------------------------------------------------------------
	// Overridden Methods

	@Override
	public void onCreate()   {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()   {
		// The loader is not marked cancelled while status is SAVING, so a save in progress is left
		// to finish. A pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING   &&   playlistLoader != null   &&   (playlistLoader.isPending() || playlistLoader.isRunning()))   {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null   &&   (playlistExpander.isPending() || playlistExpander.isRunning()))   {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)   {
		if (intent != null)   {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))   {
				// Persisted first so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				// A missing or empty filename fails without creating a loader.
				if (filename == null || "".equals(filename))   {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else   {
					newPlaylist = loadPlaylist(filename, maxAgeMS);
					// A cancel beats the result: even a playlist that was read successfully is not
					// stored or broadcast if a cancel arrived.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))   {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)   {
						if (newPlaylist != null)   {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field changes only on this path, so a failed or stale
							// load keeps the previously held playlist.
							loadedPlaylist = newPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					}
					else   {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds whatever loadPlaylist set, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))   {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Takes the static playlist once, at the start. If it is null, the branch ends in
				// ERROR_EXPANDING with no id.
				Playlist playlistToExpand = loadedPlaylist;
				String previousPlaylistId;
				if (playlistToExpand != null)   {
					previousPlaylistId = playlistToExpand.id;
					// Absent ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is set, savePlaylist then
					// rejects the null and reports ERROR_SAVING after the expansion succeeds.
					boolean saveAfterExpanding = !"".equals(expandedFilename)   &&   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before any work returns at once with the old
					// playlist's id.
					if (cancelled)   {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)   {
						final Resources res = getResources();
						if (res != null)   {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null)   {
								final String[] expandedFiles = res.getStringArray(filesResId);
								final String[] expandedTitles = res.getStringArray(titlesResId);
								final String[] expandedDescriptions = res.getStringArray(descriptionsResId);
								final String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the held playlist's four arrays, and
								// expand is given the resource arrays alongside them.
								playlistExpander.files = playlistToExpand.files;
								playlistExpander.titles = playlistToExpand.titles;
								playlistExpander.descriptions = playlistToExpand.descriptions;
								playlistExpander.trackTypes = playlistToExpand.trackTypes;
								expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expand wins even if a playlist
					// was built.
					if (playlistExpander != null   &&   playlistExpander.isCancelled())   {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
					else if (expandedPlaylist != null)   {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion; the
						// static field moves to the expanded one just after.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null)   {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}
						// Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)   {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					}
					else   {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				}
				else   {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))  {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. savePlaylist sets SAVING again and
				// handles a null playlist or filename.
				Playlist playlistToSave = loadedPlaylist;
				String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, newFilename);
			}
			else if (ACTION_CANCEL.equals(action))  {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)   {
			final String action = intent.getAction();
			// This code runs before super queues the intent, so cancelling does not wait behind
			// the current job. The queued CANCEL intent later reaches onHandleIntent, which does
			// nothing with it.
			if (ACTION_CANCEL.equals(action))  {
				cancelled = true;
				if (playlistLoader != null)   {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)   {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
