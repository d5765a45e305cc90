/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading goes through loadPlaylist, expanding builds a new playlist from four string-array
 * resources, and saving goes through savePlaylist. The current playlist lives in a static field
 * shared with other components. Every status change is also written to private shared preferences,
 * so the static query helpers can read it from another context. Cancel requests are handled in
 * onStartCommand, ahead of the queue, which flags the active loader or expander so the queued work
 * sees it.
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

public class Audio275064_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; successful loads and expansions replace it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset within this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; setStatus keeps the persisted copy in step, and the ERROR
	 * and PLAYLIST_NOT_LOADED broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275064_PlaylistManager() {
		super("Audio275064_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, whereas a LOAD intent without this
	 * extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.action.LOAD", null, context,
				Audio275064_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	/**
	 * Only a result that passes the age check is read, handed to AudioService and returned.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillis) {
		// Null means the load was cancelled, stopped, stale, not found or failed; status says
		// which, except when cancelled, where it stays as the caller set it.
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				loader.open(this, filename);

				// Skip the result if loading was cancelled or stopped
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// Example: with maxAgeMillis of one day (86,400,000), a file stamped 2 hours
					// ago gives age 7,200,000 and is accepted. A timestamp in the future gives a
					// negative age and counts as stale, and any maxAgeMillis of 0 or less accepts
					// every age.
					if ((maxAgeMillis <= 0)
						|| ((age >= 0)	&& (age <= maxAgeMillis))) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					} else {
						// Playlist found, but it is too old to use.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					// Reached only when loading failed; a cancelled load leaves status alone so
					// onHandleIntent can record CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException is an IOException, so it has to be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the status persisted by setStatus, so components outside the service can poll
	 * progress; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = caller
				.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager", Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * Matches the start of every action and broadcast action string in this class, but not the
	 * extra keys, which lack the Audio275064 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.";
	}

	/**
	 * Lets other components set the playlist that SAVE and EXPAND work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status goes to SAVING and then either SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
	 * with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared loader field, so onStartCommand and onDestroy can reach it;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Report playlist saved via broadcast
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
		
	}

	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev712412.app759186.Audio275064.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status field, so setStatus must be called first
	 * for the broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any ContextWrapper without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper caller) {

		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper caller) {
		final PlaylistStatus status = readStatus(caller);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper caller) {
		final PlaylistStatus status = readStatus(caller);

		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save keeps its loader, while a load is marked cancelled; an unfinished
		// expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// Stop loading, if not saving
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;

			// Status goes to LOADING first, then ends in one of three broadcasts. PLAYLIST_LOADED
			// carries the playlist id, PLAYLIST_NOT_LOADED carries the status loadPlaylist set,
			// and ERROR covers a missing filename or a cancellation.
			if ("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0,
				// which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Is this thread cancel requested?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Checked after loadPlaylist returns, so a cancel arriving from
						// onStartCommand during the load overrides whatever status loadPlaylist
						// set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If loaded, report the playlist
						if (playlist != null) {
							if (playlist != null){
								Intent result = new Intent();
								result.setAction("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored only after the cancel check passes, so a cancelled load
								// never replaces currentPlaylist.
								currentPlaylist = playlist;
								result.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
								result.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(result);
							}
							
						} else {
							Intent result = new Intent();
							result.setAction("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS",
									status.name());
							result.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
									filename);
							broadcaster.sendBroadcast(result);
						}
					}
				}
				
			}else if ("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.action.EXPAND".equals(action)) {

				// Works on currentPlaylist. Track files, titles, descriptions and types come from
				// four string-array resource ids in the intent, and author, image, description and
				// genre are copied over before the result replaces currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
			
				final Playlist playlist = Audio275064_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					final int filesResID = intent.getIntExtra(
							"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra(
							"com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int	descriptionsResID	= intent.getIntExtra(
													"com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
													0);
					final int trackTypesResID = intent.getIntExtra(
							"com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent
							.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after expansion; a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean	saveFile	= ("".equals(filename)) ? false
												: intent.getBooleanExtra(
												"com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);

					// Is this thread cancel requested?
					if (cancelled) {
						// Only the flag is checked here, before any resources are read; a cancel
						// that arrives during expand is caught below through expander.isCancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
	
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
											playlist.id,
											playlist.title);
	
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResID);
								final String[] titles = resources
										.getStringArray(titlesResID);
								final String[] descriptions = resources
										.getStringArray(descriptionsResID);
								final String[] types = resources
										.getStringArray(trackTypesResID);
	
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
	
								expandedPlaylist = expander
										.expand(files, titles,
												descriptions, types)
										.build();
							}
						}
					}
	
					// Has this thread been cancelled?
					if ((expander != null) && (expander.isCancelled())) {
						// Checked before the result, so a cancelled expansion never replaces
						// currentPlaylist even if build returned one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is switched to the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
	
						// Signal that expanding is done
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							result.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							// Saving follows this broadcast, so listeners hear of the expansion
							// before any PLAYLIST_SAVED or ERROR broadcast from the save.
							broadcaster.sendBroadcast(result);
						}
	
						if (saveFile)
							savePlaylist(expandedPlaylist, filename);
					} else {
						// Error expanding, report it
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
	
			} else if ("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.action.SAVE".equals(action)) {
				// Saves currentPlaylist; savePlaylist handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audio275064_PlaylistManager.getCurrentPlaylist();
				filename = intent
						.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, outside the worker queue, so a CANCEL reaches work that is
		// already running; the CANCEL intent is still queued afterwards and does nothing in
		// onHandleIntent.
		if ((intent != null) && "com.mivorio.dev712412.app759186.Audio275064.PlaylistManager.action.CANCEL".equals(intent
				.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// Stopping the service leads to onDestroy, which repeats the cancel for an unfinished
			// expansion.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
