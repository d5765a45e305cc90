/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus through setStatus, which also writes it to private shared preferences, so the
 * static helpers such as getStatus and isLoadingOrExpanding can read progress from any
 * ContextWrapper without a service instance. The loaded or expanded playlist lives in the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so a successful load (or
 * setCurrentPlaylist) has to come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, because queued intents only reach onHandleIntent after the current one finishes.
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

public class Audio275071_PlaylistManager extends IntentService
{
	/**
	 * The trailing dot is dropped when this prefix doubles as the shared preferences file name in
	 * setStatus and getStatus.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The maximum file age in milliseconds; 0 or less turns the age check off, and onHandleIntent
	 * uses one day when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expansion needs this flag and EXTRA_FILENAME; an empty filename turns the save
	 * off.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Handled in onStartCommand; onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Broadcast extras: the status name on error and not-loaded broadcasts, and the playlist id on
	 * loaded, expanded and some error broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * the shown code only sets it to true, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status set here; broadcastError and the not-loaded broadcast read it, so status
	 * must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load or save and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio275071_PlaylistManager()
	{
		super("Audio275071_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so the load reads the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled during open, no
	 * status is set here and the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Captured before open, so the age is measured from when the load started.
				final long currentTimeMillis = System.currentTimeMillis();

				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAge = currentTimeMillis - loader.timestamp;
					// A negative age (timestamp in the future) counts as stale unless maxAge <=
					// 0. Example: maxAge 3600000 with timestamp two hours ago gives an age of
					// 7200000, which yields STALE and a null playlist.
					if((maxAgeMillisecs <= 0) || (fileAge >= 0 && fileAge <= maxAgeMillisecs))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the load before onHandleIntent sends its
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so it works without a running service; it gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. An IOException
	 * does the same. Each failure sends an error broadcast that carries the filename when it is
	 * not null.
	 */
	private void savePlaylist(Playlist playlistToSave, String destFilename)
	{
		boolean success = false;
		
		if((playlistToSave != null) && (destFilename != null) && (!"".equals(destFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null)
			{
				try
				{
					loader.save(this, destFilename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, destFilename);
					broadcastManager.sendBroadcast(broadcastIntent);

					success = true;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so the status is already stored when the broadcast that follows
	 * reaches a receiver calling getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String destFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(destFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, destFilename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every sendBroadcast call depends on this being set, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not flagged; a pending or running load is marked cancelled, and a
		// pending or running expansion is cancelled in every case.
		if(status != PlaylistStatus.SAVING)
		{
			if((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This one-day default applies only when the extra is missing; createLoadIntent
				// passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if((filename != null) && (!"".equals(filename)))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The cancel flag or a cancelled loader takes priority, replacing whatever
					// status loadPlaylist set with CANCELLED_LOADING.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load, and later
								// expand and save intents use it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason that loadPlaylist recorded, such as STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static currentPlaylist; if none is set the result is
				// ERROR_EXPANDING with no playlist id.
				Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;

					Resources resources;
					// Each of the four string-array resource ids defaults to 0 when its extra is
					// absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saveAfter can be true and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(destFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// An earlier cancel returns before any expander is created.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if((resources = getResources()) != null)
					{
						// The expander starts from the current playlist's id and title and copies
						// its artist, image URL, base URL and art, so the expanded playlist keeps
						// them.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.artist = playlistToExpand.artist;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.baseUrl = playlistToExpand.baseUrl;
							expander.art = playlistToExpand.art;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, because
						// currentPlaylist is only replaced below.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// A later ACTION_SAVE now saves the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, moving status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if(saveAfter)
							savePlaylist(expandedPlaylist, destFilename);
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
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel marks the live
	 * loader and expander so the worker sees it while they run. The super call still queues the
	 * cancel intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null)
				expander.cancel();

			// onDestroy then repeats the cancellation for any loader or expander that is still
			// pending or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
