/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread; each Intent's action
 * picks a branch in onHandleIntent, and its extras carry a filename, resource ids or an age limit.
 * Each step writes a PlaylistStatus to a field and to private SharedPreferences, so the static
 * readStatus and isBusy checks can see progress from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in a static field shared with other classes. A CANCEL intent is caught in onStartCommand,
 * which flags the job and cancels the current loader or expander.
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

public class Audio275061_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager.action.CANCEL";
	/**
	 * Returned by getActionPrefix; each ACTION_ and broadcast action constant in this class begins
	 * with this string.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager.broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Package-visible, like EXTRA_PLAYLIST_ID, so receivers can read the filename from both
	 * request and result intents.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +  "extra.TRACK_TYPES_RES_ID";
	/**
	 * Age limit in milliseconds for LOAD; zero or below accepts a stored playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275061.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a service instance and is read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE use whatever it holds when their
	 * intent is handled.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These volatile fields are shared between the worker thread running onHandleIntent and the
	 * main thread running onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A new loader is created at the start of each load or save, so a cancel reaches only the job
	 * running at that moment.
	 */
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * A max age of 0 makes loadPlaylist read the stored playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio275061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio275061_PlaylistManager()
	{
		super("Audio275061_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only when open succeeded, was not cancelled and the age test
	 * passes. Every other path returns null and leaves a status saying why, except a cancelled
	 * open, which leaves the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// now is taken before open, so time spent opening does not count toward the age.
				final long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					final long lastUpdatedMillis = storage.timestamp;
					long age = now - lastUpdatedMillis;
					// Example: with a one-day limit (86,400,000 ms) and a timestamp one hour back,
					// age is 3,600,000 and the result is FRESH; a timestamp in the future gives a
					// negative age and STALE unless the limit is 0 or below.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						result = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller decides whether to broadcast
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			final String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching storage. Otherwise status moves to SAVING, then to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast if save throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status first to
	 * tell receivers which step failed; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expand may end with a save.
	 */
	static boolean isBusyLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus statusCheck = readStatus(contextWrapper);
		return statusCheck == PlaylistStatus.LOADING || statusCheck == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus statusCheck = readStatus(contextWrapper);
		return statusCheck == PlaylistStatus.SAVING || statusCheck == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, which the service lifecycle creates before
		// any intent is delivered.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is marked cancelled on shutdown unless status is SAVING; a
		// pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, while createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any of the three sources overrides the load result, so
					// even a playlist that was read is neither stored nor broadcast and
					// CANCELLED_LOADING is reported.
					final boolean loadingCancelled = cancelled;
					final boolean storageCancelled = storage != null && storage.isCancelled();
					final boolean expanderCancelled = expander != null && expander.isCancelled();
					if (loadingCancelled || storageCancelled || expanderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING, and the status
						// left by loadPlaylist goes into the broadcast so receivers can tell them
						// apart.
						if (playlist == null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist that later
							// EXPAND and SAVE intents use.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// EXPAND builds on the playlist left by an earlier LOAD or by setCurrentPlaylist;
				// with none, it reports ERROR_EXPANDING with no filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				String[] trackFiles;
				String[] trackTitles;
				String[] trackDescriptions;
				String[] trackTypes;
				// All four resource ids default to 0 when absent and are passed straight to
				// getStringArray, so the caller must supply each one.
				final int trackFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off; a null filename keeps the flag and reaches
				// savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this point ends the job before any resource is
				// read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander copies the current playlist's id, title, description, image
						// URL, author and link; expand takes the four track arrays and build
						// returns the new playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							trackFiles = resources.getStringArray(trackFilesRes);
							trackTitles = resources.getStringArray(trackTitlesRes);
							trackDescriptions = resources.getStringArray(trackDescriptionsRes);
							trackTypes = resources.getStringArray(trackTypesRes);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expanded = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled during expand reports CANCELLED_EXPANDING even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist get the new version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving status on to SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, while onHandleIntent takes intents one
	 * at a time on the worker, so a cancel handled here can reach a job already running. The
	 * cancel intent still goes to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// cancelled stays true for the rest of this service instance, so any LOAD or
				// EXPAND still queued behind it reports a cancelled status.
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
