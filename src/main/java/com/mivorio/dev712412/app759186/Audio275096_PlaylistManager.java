/*
 * Loads, expands and saves a playlist in the background, handling one queued intent at a time on
 * the IntentService worker thread. Each step writes its progress to a status field and mirrors it
 * into shared preferences, where the static isBusy and readStatus helpers read it, and each result
 * goes out as a local broadcast. A load stores the playlist it reads in the static current
 * playlist. An expand replaces that playlist with one built from four string-array resources, and
 * a save writes it to a file. Cancel intents are caught in onStartCommand so they can stop work
 * that is already running.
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

public class Audio275096_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audio275096_PlaylistManager() {
		super("Audio275096_PlaylistManager");
	}

	/**
	 * PREFIX ends in a dot, so PREFIX + "action.LOAD" gives
	 * "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.action.LOAD".
	 */
	static final String PREFIX = getPrefix();
	/**
	 * Drops the trailing "." of PREFIX, so the preferences file is named
	 * "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager".
	 */
	static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

	static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL_LOAD = PREFIX + "action.CANCEL";

	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than build names from PREFIX.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
	static final String EXTRA_TITLES_RESID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RESID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Times 1000 this gives 86,400,000 ms, the default max age when a load intent carries no
	 * max-age extra.
	 */
	static final long SECONDS_PER_DAY = 60 * 60 * 24;

	// Static access to the currently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a cancel intent; the worker checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getPrefix()
	{
		String pkg = "com.mivorio.dev712412.app759186";
		return pkg + ".Audio275096.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio275096_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 keeps a saved playlist from ever being treated as stale.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are enum names written by
	 * setStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isBusyLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too, since an expand can end in a save when its intent asks for
	 * one.
	 */
	static boolean isBusySaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Loading a file can only be cancelled before saving begins.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SECONDS_PER_DAY * 1000);
				String errorFilename = filename;
				// A missing or empty name sets ERROR_LOADING at once, and the error broadcast then
				// leaves out the filename if it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(errorFilename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation may arrive while loadPlaylist runs; a cancelled expander left
					// over from an earlier intent on this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(errorFilename, null);
					} else {
						// STALE, NOT_FOUND and ERROR_LOADING all arrive here; the status extra
						// tells them apart.
						if (loadedPlaylist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// leaves the previous one in place.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else {
				if (ACTION_EXPAND_PLAYLIST.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					Resources resources;
					Playlist expandedPlaylist = null;
					Playlist contractedPlaylist;
					String playlistId;
					int filesId;
					int titlesId;
					int descriptionsId;
					int trackTypesId;
					String filename;
					boolean saveAfterExpanding;

					// Expansion works on whatever was last loaded or expanded; with none, the
					// error broadcast carries only the status.
					contractedPlaylist = currentPlaylist;
					if (contractedPlaylist != null) {
						playlistId = contractedPlaylist.id;
						filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
						titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
						descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
						trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns off saving. A null one passes this test, but
						// savePlaylist then rejects it and reports ERROR_SAVING.
						saveAfterExpanding = (!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contractedPlaylist.id);
						return;
					} else {
						if (contractedPlaylist == null || null == (resources = getResources())) {
							expandedPlaylist = null;
						} else {
							// The expander starts from the current playlist's id and title, copies
							// its host, author, media type and artwork fields, then merges the
							// four resource arrays and builds the result.
							expander = new Playlist.PlaylistExpander(contractedPlaylist.id, contractedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.hostUrl = contractedPlaylist.hostUrl;
								expander.author = contractedPlaylist.author;
								expander.defaultMediaType = contractedPlaylist.defaultMediaType;
								expander.artworkUrl = contractedPlaylist.artworkUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// onStartCommand or onDestroy can cancel the expander from the main thread
					// while expand runs, so this is checked after it returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the contracted playlist, before the current
							// playlist is swapped for the expanded one.
							AudioService.onPlaylistExpanded(contractedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding)
							{
								// The save runs in the same worker call, so the status moves on
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					if (ACTION_SAVE_PLAYLIST.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever playlist is current; if there is none, savePlaylist
						// reports ERROR_SAVING.
						Playlist playlist = currentPlaylist;
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(playlist, filename);
					} else {
						if (ACTION_CANCEL_LOAD.equals(action)) {
							// Cancelling is handled in onStartCommand().
						}
					}
				}
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL_LOAD.equals(intent.getAction())) {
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

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// Age is measured from just before the file is opened. For example, a timestamp
				// one hour old with the default max age gives 3,600,000 ≤ 86,400,000, so the
				// playlist is fresh.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel the status stays LOADING, on failure it becomes ERROR_LOADING, and null
				// is returned.
				if (!loader.isCancelled() && ! loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A max age of 0 or less accepts any age. Otherwise the age must fall between
					// 0 and maxAge, so a timestamp in the future (negative age) counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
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

	/**
	 * Every path that does not return after the saved broadcast falls through to ERROR_SAVING: a
	 * null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					// Saved.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes to preferences synchronously, so readStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The current status is attached so receivers can tell which failure or cancellation occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
