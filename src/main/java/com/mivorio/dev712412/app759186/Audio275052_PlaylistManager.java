/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a PlaylistStatus name in
 * private shared preferences. A loaded or expanded playlist is kept in a static field that other
 * components read through getCurrentPlaylist, and EXPAND and SAVE both act on that field, so a
 * successful LOAD (or setCurrentPlaylist) must come first. Loading rejects files older than a
 * maximum age, and expanding builds a new playlist from four string-array resources and can save
 * it straight away. Cancellation arrives through onStartCommand, which sets a flag and cancels the
 * active loader or expander before the queued intent is reached. Static helpers such as
 * isLoadingOrExpanding read the persisted status rather than the service instance.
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

// Runs as a background Service, loading, expanding and saving playlists
public class Audio275052_PlaylistManager extends IntentService
{
	// playlist actions and extras
	public static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
	 * them; ERROR and NOT_LOADED carry EXTRA_STATUS with the PlaylistStatus name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, without Audio275052, so getPrefix matches
	 * the action and broadcast names but not these keys.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read by ACTION_LOAD; a value of zero or less accepts a file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Status is persisted under this single key so static readers in other components can see it
	 * without a service instance.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours

	// to access the current playlist from the GUI thread etc
	private static Playlist currentPlaylist = null;
	
	/**
	 * Last status set by this instance; read by onDestroy and when building broadcasts, while
	 * other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save job, volatile because onStartCommand and onDestroy on the
	 * main thread cancel it while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio275052_PlaylistManager() 
	{
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio275052_PlaylistManager");
	}
	
	// create an intent to load a playlist
	// can be sent to this IntentService
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275052_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so loads started through this intent accept a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	// load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null)
		{
			try
			{
				long currentTimeMilliSecs = System.currentTimeMillis();
				playlistIo.open(this, filename);
				// A cancelled open leaves the status at LOADING here; onHandleIntent then sees
				// isCancelled and sets CANCELLED_LOADING.
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
				{
					// Age is now minus the file's stored timestamp. With the 24-hour default, a
					// file written 25 hours ago is over the limit and gives STALE; a timestamp in
					// the future gives a negative age, also STALE unless maxAgeMilliSecs is zero
					// or less.
					long ageMilliSecs = currentTimeMilliSecs - playlistIo.timestamp;
					if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)
					{
						// The file is read only after the age check passes; FRESH is then
						// persisted and AudioService gets the playlist before onHandleIntent
						// stores and broadcasts it.
						playlist = playlistIo.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// new, unexpanded playlist so give the AudioService a new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file returns null with NOT_FOUND, which onHandleIntent reports through
				// the NOT_LOADED broadcast carrying that status.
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
	
	// reads the status for this service
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREF_STATUS))
			{
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		return status;
	}
	
	/**
	 * Returns the prefix shared by the ACTION_ and BROADCAST_ constants.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// save a playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		IOException exception = null;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
			exception = null;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null)
			{
				try
				{
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps the success path away from the error reporting below.
					return;
				}
				catch (IOException e)
				{
					exception = e;
				}
			}
		}
		
		if (exception != null)
			exception.printStackTrace();						
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field and writes the name with commit, which writes synchronously, so
	 * a readStatus call made after setStatus returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// write the status (always)
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name, so callers set the status first for the
	 * broadcast to carry the right cause; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{ 
		return currentPlaylist; 
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they work from any Context of the app, and a
	 * LOADING or EXPANDING value stays there until a later setStatus replaces it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast path in onHandleIntent and savePlaylist uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is not marked cancelled; otherwise a pending or running load is,
		// and a pending or running expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
			if (playlistIo != null)
				if (playlistIo.isPending() || playlistIo.isRunning())
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		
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
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default, unlike createLoadIntent, which sends
				// zero.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over a result: even a playlist already read is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || playlistIo != null && playlistIo.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers calling getCurrentPlaylist see
							// the new playlist.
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
						// The status is whatever loadPlaylist set, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist, so a LOAD must have succeeded earlier
				// in this process; with none, ERROR_EXPANDING is reported.
				Playlist srcPlaylist = currentPlaylist;
				String playlistId = null;
				if (srcPlaylist != null)
				{
					
					playlistId = srcPlaylist.id;
					Playlist expandedPlaylist = null;
        			Resources resources = null;
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set and a filename that is not empty; a null
					// filename passes this test and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = true && "".equals(saveToFilename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before this point stops before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null)
						if ((resources = getResources()) != null)
							if ((playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title)) != null)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// Playback settings are copied so the expanded playlist keeps the
								// source's modes.
								playlistExpander.shuffleMode = srcPlaylist.shuffleMode;
								playlistExpander.autoPlay = srcPlaylist.autoPlay;
								playlistExpander.repeatMode = srcPlaylist.repeatMode;
								playlistExpander.continuousPlay = srcPlaylist.continuousPlay;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
					
					// Checked first so a cancel during expand is reported even when a playlist was
					// built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the current one before
							// the broadcast, and is what a following save writes.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveToFilename);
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
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds when this intent is handled; intents are
				// handled in arrival order.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running job instead of waiting behind it.
		if(intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistIo != null)
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any pending or
				// running loader and expander.
				this.stopSelf();
			}

	    return super.onStartCommand(intent, flags, startId);
	}
}
