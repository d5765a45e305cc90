/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent's action, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus both in a field and, by enum name, in private shared preferences, so the static
 * status checks can read progress from any context. The loaded or expanded playlist is held in a
 * static field that expand and save work on, so a load or setCurrentPlaylist must come first. A
 * cancel intent is handled in onStartCommand so that it can reach a loader or expander that is
 * already running.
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

public class Audio275090_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built on this prefix, e.g. ACTION_LOAD becomes the prefix
	 * followed by "action.LOAD".
	 */
	private static final String PREFIX = getActionPrefix();
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The prefix ends in '.', so lastIndexOf finds its final character and the substring is the
	 * prefix without that trailing dot.
	 */
	private static final String PREF_NAME = PREFIX.substring(0, PREFIX.lastIndexOf('.'));
	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * static getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status; other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Audio275090_PlaylistManager.ACTION_LOAD, null, context,
				Audio275090_PlaylistManager.class);
		i.putExtra(Audio275090_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
		// timestamp; without this extra onHandleIntent would default to one day.
		i.putExtra(Audio275090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null unless the file was actually read; the status written along the way records
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				this.loader.open(this, filename);

				// Only go on when the loader was neither cancelled nor failed.
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// Age of the stored playlist: with startTime 10,000 and timestamp 4,000 it is
					// 6,000, which counts as expired when the max age is 5,000; a negative age
					// (timestamp in the future) also counts as expired.
					long timeToCreate = startTime - this.loader.timestamp;
					boolean timeExpired = (timeToCreate < 0 || timeToCreate > maxAgeMilliseconds);

					// A max age of zero or less disables the age check entirely.
					if ((maxAgeMilliseconds <= 0) || !timeExpired)
					{
						playlist = this.loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					// A loader that was cancelled without failing sets no status here;
					// onHandleIntent detects the cancellation itself.
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// The playlist file does not exist.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first and
				// only other I/O failures reach this branch.
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored value is an enum name, which
	 * valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			String nameStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(nameStatus);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio275090_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		// Reached from ACTION_SAVE with whatever currentPlaylist holds, and from expansion with a
		// possibly null filename.
		if ((newPlaylist == null) || (filename == null) || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Marking SAVING before writing makes onDestroy leave this loader alone instead of
		// cancelling it mid-save.
		updateStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(newPlaylist);

		if (this.loader != null)
		{
			try
			{
				this.loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// Notify the observer.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows and
	 * receivers calling readStatus see it.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind apart by this status name; filename and playlist ID are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	public Audio275090_PlaylistManager()
	{
		super("Audio275090_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so it must be set here before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish; a pending or running load is marked cancelled
		// and any active expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

				// Notify the observer based on whether the load succeeded, failed or was cancelled.
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled()))
				{
					// Cancellation wins over any result, whether it came from the cancel flag, the
					// loader or an expander left from an earlier expansion on this instance.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						// Notify the observer.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before broadcasting so receivers calling
						// getCurrentPlaylist already get the new one.
						currentPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.sendBroadcast(newIntent);
					}
				}
				else
				{
					// Notify the observer.
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND, ERROR_LOADING or another status set by
					// loadPlaylist, so receivers know why nothing was loaded.
					newIntent.putExtra(EXTRA_STATUS, this.status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(newIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the shared playlist.
				Playlist oldPlaylist = Audio275090_PlaylistManager.currentPlaylist;

				if (oldPlaylist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Keep the old playlist's ID for the error broadcasts.
				String oldId = oldPlaylist.id;
				Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);

				if (this.cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// The expander is seeded with the old playlist's ID and title, and the
						// remaining properties are copied below.
						this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

						if (this.expander != null)
						{
							// Get the arrays from the resources.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the old playlist's properties and expand the playlist.
							this.expander.title = oldPlaylist.title;
							this.expander.description = oldPlaylist.description;
							this.expander.author = oldPlaylist.author;
							this.expander.artwork = oldPlaylist.artwork;
							newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Notify the observer based on whether the expansion succeeded, failed or was cancelled.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				}
				else if (newPlaylist != null)
				{
					updateStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the old playlist, before the shared field is switched
					// to the new one.
					AudioService.onPlaylistExpanded(oldPlaylist);

					if (newPlaylist != null)
					{
						// Notify the observer.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.sendBroadcast(newIntent);
					}

					// Save the expanded playlist when asked to.
					if (saveAfterExpanding)
					{
						// The save runs synchronously on this worker thread after the expanded
						// broadcast, moving the status from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					// Handle the error.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared field holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so cancelling
		// acts at once instead of waiting behind queued work.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;

			if (this.loader != null)
			{
				// Stop the loader before stopping the service.
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any pending or running work
			// once more.
			stopSelf();
		}
		// The cancel intent is still handed to the superclass, so it is queued and later reaches
		// the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
