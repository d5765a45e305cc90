/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action of each intent passed to onHandleIntent. Each step records a PlaylistStatus
 * through setStatus into private shared preferences, where static helpers such as
 * isLoadingOrExpanding read it from other components, and reports its outcome as a local
 * broadcast. A loaded or expanded playlist is kept in a static field that EXPAND and SAVE then
 * work on, so a LOAD must succeed first. Cancel intents are caught in onStartCommand on the main
 * thread and set volatile state that the worker checks.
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

/**
* Class Audio275078_PlaylistManager : An <code>IntentService</code> that loads, expands and saves playlists.<br /><br />
* The current state is kept as a <code>PlaylistStatus</code> in shared preferences, and results are sent as
* local broadcasts in the <code>DEFAULT</code> category.
* <h5>Loading Playlists</h5>
* Action String: <code>com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.action.LOAD</code><br>
* Extras:<br />
* <table border="1" cellspacing="0" cellpadding="4">
* <tr><td><code>extra.FILENAME</code></td>
* <td>The filename of the playlist to load.</td></tr>
* <tr><td><code>extra.MAX_AGE_MILLISECS</code></td>
* <td>(optional) Maximum age in milliseconds of the playlist; 0 or less loads it at any age.
* An older playlist is not loaded and the status <code>PlaylistStatus.STALE</code> is set.</td></tr>
* </table>
* <br />
* <h5>Expanding Playlists</h5>
* Action String: <code>com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.action.EXPAND</code><br>
* Expands the currently loaded playlist using the string array resources given in
* <code>extra.FILES_RES_ID</code>, <code>extra.TITLES_RES_ID</code>, <code>extra.DESCRIPTIONS_RES_ID</code> and
* <code>extra.TRACK_TYPES_RES_ID</code>. With <code>extra.SAVE_AFTER_EXPANDING</code> set, the expanded playlist
* is then saved to <code>extra.FILENAME</code>.
* <br /><br />
* <h5>Saving Playlists</h5>
* Action String: <code>com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.action.SAVE</code><br>
* Saves the currently loaded playlist to <code>extra.FILENAME</code>.
*/
public class Audio275078_PlaylistManager extends IntentService {

	/**
	 * Extra keys use a shorter prefix than action and broadcast names, so callers must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	public static final String
		ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.",
		EXTRAS_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.";
	public static final String
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String
        EXTRA_MAX_AGE_MSECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS",
        EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME",
        EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID",
        EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";

	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot, and the status is
	 * stored under the single key STATUS in it.
	 */
	private static final String 
		STATUS_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
		STATUS_KEY = "STATUS";

	/**
	 * Payloads: SAVED has EXTRA_FILENAME, LOADED has the filename and EXTRA_PLAYLIST_ID, EXPANDED
	 * has the new playlist id, and NOT_LOADED and ERROR carry EXTRA_STATUS plus the filename or
	 * playlist id when known.
	 */
	private static final String //broadcast keys
		BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
	    BROADCAST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED",
	    BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
	    BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
	    BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
	    BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private LocalBroadcastManager
	    broadcastManager;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false, so it stays true for
	 * the life of this service instance.
	 */
	private volatile boolean
		cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist 
		currentPlaylist;
	
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader
		playlistStore;
	
	private volatile Playlist.PlaylistExpander
		playlistExpander;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read this copy, while
	 * other components read the persisted one through getStatus.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio275078_PlaylistManager.ACTION_LOAD, null, context, Audio275078_PlaylistManager.class);
		if(i != null) {
			i.putExtra(Audio275078_PlaylistManager.EXTRA_FILENAME, filename);
			i.putExtra(Audio275078_PlaylistManager.EXTRA_MAX_AGE_MSECS, 0l);
		}
		return i;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or still pending,
	 * leaving the reason in the status; in the cancelled or pending case the LOADING status set by
	 * the caller is kept.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
		if(this.playlistStore != null) {
			try {
				// Taken before open, so time spent opening does not add to the playlist's age.
				long currentTime = System.currentTimeMillis();
				this.playlistStore.open(this, filename);
				if(!this.playlistStore.isCancelled() && !this.playlistStore.isPending()) {
	            	// Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
	            	// old gives STALE; a timestamp in the future gives a negative age, which is
	            	// also STALE whenever a limit is set.
	            	long ageOfPlaylist = (currentTime - this.playlistStore.timestamp);
	            	if((maxAgeMilliSecs <= 0) || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMilliSecs)) {
	            		playlist = this.playlistStore.readPlaylist(this);
	            		this.setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	} else {
	            		this.setStatus(PlaylistStatus.STALE);
	            	}
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
	}

	/**
	 * Gives UNKNOWN when the key was never written; setStatus stores enum names, which valueOf
	 * maps back to constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio275078_PlaylistManager.STATUS_PREFERENCES, ContextWrapper.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(Audio275078_PlaylistManager.STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(prefs.getString(Audio275078_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	public static String getActionPrefix() {
		return Audio275078_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end at
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if(this.playlistStore != null) {
				try {
		            this.playlistStore.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					if(intent != null) {
						intent.setAction(Audio275078_PlaylistManager.BROADCAST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(Audio275078_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(intent);
					}
					// Returning here keeps the success path from falling through to the error
					// reporting below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	public Audio275078_PlaylistManager() {
		super("Audio275078_PlaylistManager");
	}

	/**
	 * commit writes synchronously, so the new status is persisted before the worker continues and
	 * getStatus callers elsewhere can see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(Audio275078_PlaylistManager.STATUS_PREFERENCES, ContextWrapper.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(Audio275078_PlaylistManager.STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as EXTRA_STATUS, so callers set the status first to report the
	 * right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		if(intent != null) {
			intent.setAction(Audio275078_PlaylistManager.BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio275078_PlaylistManager.EXTRA_STATUS, this.status.name());
			if(filename != null) {
				intent.putExtra(Audio275078_PlaylistManager.EXTRA_FILENAME, filename);
			}
			if(playlistId != null) {
				intent.putExtra(Audio275078_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
			}
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return Audio275078_PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Audio275078_PlaylistManager.getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Audio275078_PlaylistManager.getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

//- Overridden from Service ----------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running load is marked cancelled.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (Audio275078_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio275078_PlaylistManager.EXTRA_FILENAME);
				// A missing max-age extra defaults to one day, unlike createLoadIntent, which
				// passes 0 for no limit.
				final long maxAgeMSecs = intent.getLongExtra(Audio275078_PlaylistManager.EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMSecs);
					// A cancel from the service flag, the loader or the expander turns the outcome
					// into CANCELLED_LOADING whatever loadPlaylist returned.
					if (!this.cancelled 
							&& (this.playlistStore == null || !this.playlistStore.isCancelled())
							&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())
							) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								if(broadcastIntent != null) {
									broadcastIntent.setAction(Audio275078_PlaylistManager.BROADCAST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced before the broadcast, so
									// receivers calling getCurrentPlaylist get the new one.
									currentPlaylist = playlist;
									broadcastIntent.putExtra(Audio275078_PlaylistManager.EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(Audio275078_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
									this.broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
						} else {
							// Stale, missing, unreadable or still pending files land here;
							// EXTRA_STATUS tells receivers which.
							Intent broadcastIntent = new Intent();
							if(broadcastIntent != null) {
								broadcastIntent.setAction(Audio275078_PlaylistManager.BROADCAST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(Audio275078_PlaylistManager.EXTRA_STATUS, this.status.name());
								if(filename != null) {
									broadcastIntent.putExtra(Audio275078_PlaylistManager.EXTRA_FILENAME, filename);
								}
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Audio275078_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Read once into a local, so a later setCurrentPlaylist call does not change the
				// source during expansion.
				Playlist sourcePlaylist = currentPlaylist;
		        if(sourcePlaylist != null) {
		        	playlistId = sourcePlaylist.id;

			        // Each resource ID defaults to 0 when its extra is missing, and 0 is not a
			        // valid resource ID, so all four extras must be supplied.
			        int filesResId = intent.getIntExtra(Audio275078_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(Audio275078_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(Audio275078_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(Audio275078_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio275078_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then ends with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio275078_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before expansion starts ends here, with the source
					// playlist's id in the error broadcast.
					if(this.cancelled) {
			            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            this.broadcastError(null, sourcePlaylist.id);
			            return;
					} else if(sourcePlaylist != null) {
						Resources res = this.getResources();
						if(res != null) {
				            // The expander takes the source's id, title, description, link, image
				            // URL and author; the four string arrays are then passed to expand and
				            // the result built.
				            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if(this.playlistExpander != null) {
				                String[] filenames = res.getStringArray(filesResId);
				                String[] titles = res.getStringArray(titlesResId);
				                String[] descriptions = res.getStringArray(descriptionsResId);
				                String[] trackTypes = res.getStringArray(trackTypesResId);
				                this.playlistExpander.description = sourcePlaylist.description;
				                this.playlistExpander.link = sourcePlaylist.link;
				                this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
				                playlistExpander.author = sourcePlaylist.author;
				                playlist = this.playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
		            }
					// Cancellation is checked before the result, so an expansion cancelled midway
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if(playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
		
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							if(broadcastIntent != null) {
								broadcastIntent.setAction(Audio275078_PlaylistManager.BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded version.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio275078_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						
						// Saving runs after the EXPANDED broadcast is sent, so that broadcast
						// comes before SAVED or the save error.
						if(save) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
		        } else {//no playlist loaded
		        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	this.broadcastError(null, null);
		        }
			} else if (Audio275078_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; savePlaylist reports an error when
				// it is null.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio275078_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (Audio275078_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand()
			}
		}
	}

//cancel requests are handled here, before they are queued for onHandleIntent(),
//so they can stop a load or expansion that is already running
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(Audio275078_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				// Marks the running loader and expander cancelled and sets the flag that
				// onHandleIntent checks, then asks the service to stop.
				this.cancelled = true;
				if(this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, cancel included, still goes to super, which queues it for onHandleIntent,
		// where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
