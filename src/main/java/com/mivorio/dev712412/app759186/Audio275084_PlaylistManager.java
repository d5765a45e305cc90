/*
 * Runs playlist loading, expanding and saving as work queued on the single worker thread of an
 * IntentService, and reports each outcome to the rest of the app through LocalBroadcastManager.
 * Each step records its progress with setStatus. That method writes the status to a field and also
 * to private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * query it from any ContextWrapper without a service instance. The playlist loaded or expanded
 * last is held in the static currentPlaylist, and EXPAND and SAVE work on it, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * so it can flag the running loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275084_PlaylistManager extends IntentService
{
	/**
	 * Shared root of the action names, the broadcast names and the preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275084.";

	/**
	 * Private SharedPreferences file that holds the last status under KEY_STATUS; setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String SHARED_PREFS = Audio275084_PlaylistManager.ACTION_PREFIX+"PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	// Actions the service can handle
	private static final String ACTION_LOAD = ACTION_PREFIX+"PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX+"PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX+"PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand rather than on the worker, so it takes effect while another
	 * intent is still being handled.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX+"PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"PlaylistManager.broadcast.";

	/**
	 * Every broadcast goes through the local broadcaster with CATEGORY_DEFAULT; LOADED carries the
	 * filename and the playlist id.
	 */
	private static final String BROADCAST_LOADED	= BROADCAST_PREFIX+"PLAYLIST_LOADED";

	/**
	 * Sent when loading returned no playlist and was not cancelled.
	 */
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

	private static final String BROADCAST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

	/**
	 * Carries the status name, plus the filename or the playlist id when one is known.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

	/**
	 * Milliseconds; zero or less makes loadPlaylist skip the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

	/**
	 * This extra and the next three hold string-array resource ids that EXPAND reads; a caller
	 * must supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

	// Local Broadcast
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker assigns it while onStartCommand and onDestroy read it on the
	 * main thread.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Set only by CANCEL and never cleared on this instance, so intents still handled by the same
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last setStatus call; onDestroy reads it so that a save in progress is not
	 * cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275084_PlaylistManager()
	{
		super("Audio275084_PlaylistManager");
    }

	/**
	 * Returns the common start of every action and broadcast name, so a receiver can match on it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX+"PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the preferences file or the key is absent, and otherwise parses the
	 * stored name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio275084_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			if (prefs.contains(Audio275084_PlaylistManager.KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(Audio275084_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio275084_PlaylistManager.readStatus(context);
		if (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio275084_PlaylistManager.readStatus(context);
		if (status==PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio275084_PlaylistManager.readStatus(context);
		if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio275084_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio275084_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Max age 0 makes the saved playlist acceptable at any age; without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio275084_PlaylistManager.ACTION_LOAD, null, context, Audio275084_PlaylistManager.class);
		intent.putExtra(Audio275084_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio275084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is stopped by setting
		// the loader's state directly.
		if (status!=PlaylistStatus.SAVING)
		{
			if (loader!=null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander!=null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!=null)
		{
			final String action = intent.getAction();
			if (Audio275084_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Stored before any checks, so isLoadingOrExpanding reports it from the start.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio275084_PlaylistManager.EXTRA_FILENAME);
				// 24*60*60*1000 gives 86,400,000 ms, one day, when the extra is missing.
				long maxAge = intent.getLongExtra(Audio275084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if (filename!=null  && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read, and currentPlaylist stays unchanged.
					if (!cancelled && !(loader!=null && loader.isCancelled()) && !(expander!=null && expander.isCancelled()))
					{
						if (playlist!=null)
						{
							if (playlist!=null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(Audio275084_PlaylistManager.BROADCAST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success, and before the broadcast is sent, so
								// receivers find it through getCurrentPlaylist.
								Audio275084_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_FILENAME, filename);
								broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio275084_PlaylistManager.BROADCAST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio275084_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// Without a current playlist this ends in ERROR_EXPANDING with a null playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist unexpandedPlaylist = Audio275084_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (unexpandedPlaylist!=null)
				{
					playlistId = unexpandedPlaylist.id;
					int filesResId = intent.getIntExtra(Audio275084_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio275084_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio275084_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio275084_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio275084_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(Audio275084_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancelled service does no
					// expansion work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
						if (unexpandedPlaylist!=null)
						{
							Resources resources = getResources();
							if (resources!=null)
							{
								// Kept in the field so that CANCEL and onDestroy can reach it
								// during expand.
								expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander!=null)
								{
									String[] fileUrls = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expanded playlist takes over the unexpanded one's base
									// locations, cache directory and flags.
									expander.baseUrl = unexpandedPlaylist.baseUrl;
									expander.basePath = unexpandedPlaylist.basePath;
									expander.cacheDir = unexpandedPlaylist.cacheDir;
									expander.flags = unexpandedPlaylist.flags;

									playlist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist, not the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist!=null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio275084_PlaylistManager.BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, a SAVE or saveAfter writes the expanded playlist.
							Audio275084_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast and moves the stored status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (Audio275084_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio275084_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio275084_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Audio275084_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelling is done in onStartCommand().
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader kept in the field; the SAVING status makes onDestroy
	 * leave it running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader!=null)
			{
				try
				{
					loader.save(this, filename);
					// Reached only when save returned without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio275084_PlaylistManager.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null unless the saved playlist is fresh, and the status it sets (FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING) tells why. If the loader is cancelled without failing, the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader!=null)
		{
			try
			{
				// Taken before open, so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A max age of zero or less accepts the saved playlist regardless of its age
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge and the playlist is STALE; a timestamp in the future gives a
					// negative age, which is also STALE when maxAge is positive.
					if (maxAge<=0 || (age>=0 && age<=maxAge))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent decides whether a cancel
						// discards the result.
						AudioService.onPlaylistLoaded(playlist);
					}
					else if (maxAge>0 && (age<0 || age>maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!=null)
		{
			final String action = intent.getAction();
			if (Audio275084_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// The flag and the two direct signals reach work already running on the worker.
				cancelled = true;
				if (loader!=null)
				{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every caller runs on the worker, where commit writes the preferences synchronously before
	 * work goes on.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(Audio275084_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{
				editor.putString(Audio275084_PlaylistManager.KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio275084_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename!=null)
		{
			broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId!=null)
		{
			broadcast.putExtra(Audio275084_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

}
