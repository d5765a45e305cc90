/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static readStatus and isXxx helpers can check
 * progress from any context without a service instance. A successful load or expand stores its
 * result in the static loadedPlaylist, which later expand and save requests read, and an expand
 * can chain straight into a save. Cancel requests are handled in onStartCommand on the main
 * thread, which sets volatile flags on the service and on the current loader or expander that the
 * worker thread then checks.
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

public class Audio275074_PlaylistManager extends IntentService
{
	private final static String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.action.LOAD";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private final static String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.action.EXPAND";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.action.CANCEL";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager.broadcast.ERROR";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	/**
	 * Used both as the shared preferences file name and, with a dot appended, as the prefix
	 * returned by getPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275074.PlaylistManager";

	// In miliseconds
	private final static long PLAYLIST_CHECK_INTERVAL = 1000 * 60 * 60 * 24; // 1
																				// day

	private static Playlist loadedPlaylist = null; // Reference to the most
													// recently loaded playlist

	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, so once a cancel arrives, later queued load and expand requests on
	 * this instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275074_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio275074_PlaylistManager");
	}

	/**
	 * Constructs an intent to explicitly start the service and load the
	 * playlist.
	 * 
	 * @param context
	 * @param filename
	 *            (Required) Filename of the playlist to load.
	 * @return Intent representing the request.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio275074_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its age; without this extra, onHandleIntent would default to
		// PLAYLIST_CHECK_INTERVAL.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the header read was
	 * cancelled or failed. A cancel leaves the status as the caller set it, normally LOADING; a
	 * failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgePlaylist)
	{
		Playlist result = null;

		// Stored in the field rather than a local so a cancel from the main thread can reach this
		// loader while open runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try
			{
				// Taken before open, so age is measured from when the request started rather than
				// after the header read.
				final long now = System.currentTimeMillis();

				// Attempt to load the playlist
				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with maxAgePlaylist 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the status becomes STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					final long age = now - playlistLoader.timestamp;
					if (maxAgePlaylist > 0 && (age < 0 || age > maxAgePlaylist))
					{
						// The playlist has expired
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Load the playlist information
						result = playlistLoader.readPlaylist(this);

						// Save the status
						setStatus(PlaylistStatus.FRESH);

						// Give our new playlist to the service
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex)
			{
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return result;
	}

	/**
	 * Reads the last cached status.
	 * 
	 * @param context
	 * @return Status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// The key matches the one written by setStatus.
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist)
	{
		// Static, so the value is shared by every service instance and every caller in the
		// process.
		Audio275074_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so onDestroy, which sees status SAVING, leaves this write
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);

					// Returning here keeps a successful save from reaching the error reporting
					// below.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
		}

		// Reached on invalid input or when the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Cache the status.
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field is updated first so broadcasts sent right after this call report the same
		// status.
		this.status = status;

		// Cache the status
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor settings = preferences.edit();
			if (settings != null)
			{
				settings.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				settings.commit();
			}
		}
	}

	private void broadcastError(final String filename,
			final String playlistId)
	{
		// Let everyone know so they can act on the result
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set status before calling this, since receivers tell which step failed
		// from this value.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		// Reads the cached preference, not the field, so it works from any context.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) // Saves take priority
		{
			// Stop processing the request
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Stop processing the request
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		// Expander cancellation above does not depend on status, so an expand is stopped even
		// during a save.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so an empty filename moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgePlaylist = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CHECK_INTERVAL);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Do all the work, from zero to hero
					final Playlist playlist = loadPlaylist(filename,
							maxAgePlaylist);
					// Both the service flag and the loader's own cancelled state are checked,
					// because a cancel may reach either one.
					if (!cancelled
							&& ((playlistLoader == null || !playlistLoader
									.isCancelled()))
							&& (playlistExpander == null || !playlistExpander
									.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Updated before the broadcast so receivers can read the new
								// playlist through getLoadedPlaylist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Request was cancelled from outside the service
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The error broadcast carries CANCELLED_LOADING as its status.
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Do all the work
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the field before any work so a cancel arriving during
							// expand can reach it.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source playlist's metadata.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageFile = playlist.imageFile;
								playlistExpander.category = playlist.category;

								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// A cancel takes precedence, even if expand returned a result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Request was cancelled from outside the service
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Give our new playlist to the service
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							// Let everyone know so they can act on the new
							// playlist
							final Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so later expand and save requests use it.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, but setting it here also covers its
				// early-failure path.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread when the intent arrives, so the cancel takes
			// effect while the worker is still busy with an earlier request.
			if (ACTION_CANCEL.equals(action))
			{
				// Set the cancelled flag and stop the work in progress
				this.cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping triggers onDestroy, which again cancels any pending or running loader
				// or expander.
				stopSelf();
			}
		}

		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
