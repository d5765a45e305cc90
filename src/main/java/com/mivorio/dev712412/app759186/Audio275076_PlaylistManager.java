/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one at a time
 * on the IntentService worker thread, while CANCEL intents are acted on right away in
 * onStartCommand on the main thread. Each step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so other components can poll it through the static readStatus helpers
 * without binding to the service. Results go out as local broadcasts. The static currentPlaylist
 * links the steps: a load or expand replaces it, and expand and save read it.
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

public class Audio275076_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value given to setStatus. It is volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save job. It is replaced per job so that CANCEL and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and nothing here resets it. Later jobs handled by the same
	 * service instance therefore also see the cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance. A successful load or expand replaces it,
	 * and the EXPAND and SAVE actions read it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio275076_PlaylistManager()
	{
		super("Audio275076_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes. Returns UNKNOWN when nothing
	 * has been stored yet. valueOf throws IllegalArgumentException if the stored string is not an
	 * enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = readStatus(context);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = readStatus(context);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist because that
	 * check only runs when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent;
		intent = new Intent("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.LOAD", null, context, Audio275076_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster must exist before onHandleIntent runs, because every outcome is reported
		// through it.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Leaves the loader alone while the status is SAVING, so a save that is still under way is
		// not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
	 * still running instead of waiting behind it. The intent is still passed to super, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent, while createLoadIntent passes 0 to
				// skip the age check.
				final long maxAge = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist pl = null;
				if ((filename != null) && !"".equals(filename))
				{
					pl = loadPlaylist(filename, maxAge);

					// CANCEL can arrive while loadPlaylist is blocked, so cancellation is checked
					// after it returns and takes priority over any result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (pl != null)
					{
						if (pl != null)
						{
							final Intent notify = new Intent();
							notify.setAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
							notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcaster.sendBroadcast(notify);
						}
						return;
					}

					// The status extra carries whatever loadPlaylist set, for example STALE or
					// NOT_FOUND.
					final Intent notify = new Intent();
					notify.setAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
					notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notify);

					return;
				}

				// Reached when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field into a local so that this run keeps working on one
				// playlist.
				final Playlist p = currentPlaylist;
				if (p != null)
				{
					final String playlistId = p.id;
					// A missing extra gives resource id 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int sourceFilesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
					final int sourceTitlesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int sourceDescriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int sourceTrackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist pl = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null)
							{
								final String[] sourceFiles = res.getStringArray(sourceFilesResId);
								final String[] sourceTitles = res.getStringArray(sourceTitlesResId);
								final String[] sourceDescriptions = res.getStringArray(sourceDescriptionsResId);
								final String[] sourceTrackTypes = res.getStringArray(sourceTrackTypesResId);
								// Carries the playback state of the old playlist over into the
								// expanded one.
								expander.shuffleMode = p.shuffleMode;
								expander.currentTrack = p.currentTrack;
								expander.repeatMode = p.repeatMode;
								expander.seekPosition = p.seekPosition;
								pl = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);

						if (pl != null)
						{
							final Intent notify = new Intent();
							notify.setAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = pl;
							notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcaster.sendBroadcast(notify);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(pl, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// There was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}

	}

	/**
	 * Returns null on cancel, on failure, on a stale file or on an exception, and sets the
	 * matching status in every case except cancellation, which is left for the caller to report.
	 * Age example: with maxAge 86,400,000 (one day) and a file timestamp two days old, age is
	 * 172,800,000, which is more than maxAge, so the result is STALE. A timestamp in the future
	 * gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The current time is taken before open, so the time spent reading the file does
				// not add to the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}
				final long age = now - loader.timestamp;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is notified before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it and needs its own status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		return pl;
	}

	/**
	 * Stores a new loader wrapping pl in the loader field, where onDestroy and CANCEL can see it.
	 * Every path that does not return early ends at ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((pl != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent notify = new Intent();
					notify.setAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notify);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager", Context.MODE_PRIVATE);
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

	/**
	 * The status extra reads the field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent notify = new Intent();
		notify.setAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			notify.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(notify);
	}
}
