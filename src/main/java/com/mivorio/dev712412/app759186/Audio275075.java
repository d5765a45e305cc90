/*
 * Activity that shows one audio playlist as a list, with footer play, pause, previous and next
 * buttons, a seek bar and shuffle and repeat controls. It binds to AudioService for playback and
 * to AudioCacheService for downloads, and mirrors their local broadcasts into the list and footer.
 * The playlist comes either straight from resource arrays or from asynchronous load and expand
 * requests to Audio275075_PlaylistManager, whose result broadcasts hand the list over through the
 * manager's shared current-playlist slot. onStart binds the services and registers the receivers,
 * onStop undoes both and saves the list, and most UI updates run only while the service is playing
 * this same list. Repeat and shuffle choices live in shared preferences and override what a loaded
 * list carries, and the context menu's group ids select actions on a row such as set as ringtone,
 * share, track info and cache download.
 */
package com.mivorio.dev712412.app759186;

import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev712412.app759186.Playlist.RepeatMode;
import com.mivorio.dev712412.app759186.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio275075 extends MivorioActivity implements View.OnClickListener, 
	AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

	// Static Members
	
	private static boolean firstRun = true;

	/**
	 * One gate shared by every instance of this activity; shouldShowAds asks it whether ads are on
	 * for this screen.
	 */
	private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate(); 

	// Nested Classes

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is dropped unless the service is playing the same list this activity
		 * shows, so a track from another playlist never moves this screen's seek bar, buttons or
		 * title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			// The STATE extra must hold the name of a PlaybackState constant, because Enum.valueOf
			// throws for a null or unknown name.
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state) {
					case Stopped: {
						// onStop sets progressBar to null, so a Stopped state that arrives after a
						// restart finds the seek bar again before resetting it to 0.
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the track title unless it shows the "no track" text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					
					case Preparing: {
						// Setting title here insures that its correct if the activity is brought up after this action
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					
					// updatePlayerUi reads the duration and position from the service and posts
					// progressUpdater, which then keeps the seek bar moving once a second.
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					
					// A paused track is shown by the blinking current-time text, which
					// stopBlinking ends in each of the other states.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					
					default: {
						break;
					}
				}
				// Force check of current selection
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position goes straight into the seek bar, whose maximum updatePlayerUi
					// sets from the service's getDuration, so both use the same units;
					// TimeFormatter turns it into the shown time text.
					int pos = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set track title
				String title = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no_track text. A title that arrives while
				// the service is Stopped and the screen already shows something other than
				// no_track becomes empty, which matches what the Stopped branch above does.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
				
			} else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title; without the extra the
				// title stays as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	
	/**
	 * LOADED starts a new cache sync, ERROR shows a toast, and STATUS_CHANGE, which onStart also
	 * registers, only reaches the list redraw at the end.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
				syncCache();
			} else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
				// An explicit message always wins. The file name is used only when no message
				// came, and with neither nothing is shown.
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275075.this, message, Toast.LENGTH_LONG).show();
				}
			}
			// Runs for every cache action, so each row redraws its download or cached state after
			// any change.
			if (trackList != null && trackList.getAdapter() != null) {
				trackList.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Handles the results of load and expand requests sent to the playlist manager. The list
	 * itself is read from the manager's static current playlist, not from the intent. A failed
	 * load falls back to expanding the list from resources, and every action ends with a cache
	 * sync.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes over the new playlist only if it has none
				// or if it is playing the same list as this activity...
				boolean playlistsMatch = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The playlistsMatch test above runs before playlist is replaced below, so it
				// compares the service list with the list this activity showed until now.
				// Repeat and shuffle come from the saved preferences and override whatever the
				// loaded playlist carried.
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// When the manager's slot is empty nothing changes here, and only the cache sync
				// at the end runs.
				Playlist loadedPlaylist = Audio275075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist positions the new list on the track the service is
					// playing and copies the service's state before the list is drawn, so the
					// highlighted row matches playback.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save loaded playlist
					savePlaylist();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					// A reload while the service is paused on this list starts the time blinker
					// again; the Paused branch of the state receiver is where it is otherwise
					// started.
					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had nothing to hand over, so the list is built from the resource
				// arrays; expandPlaylist also starts the refresh animation that PLAYLIST_EXPANDED
				// or ERROR later stops.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service takes over the new playlist only if it has none
				// or if it is playing the same list as this activity...
				boolean playlistsMatch = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Same handover as PLAYLIST_LOADED, but without a save here, because
				// expandPlaylist asks the manager to save after expanding, and without the player
				// UI refresh.
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio275075_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stopped even when the manager's slot was empty, so the spinner never outlives
				// the expand request.
				stopRefreshAnimation();				
			} else if ("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect here, stopping the refresh spinner; the
				// status name must match a PlaylistStatus constant or valueOf throws.
				String statusName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING : {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING : {
							
							break;
						}
						case ERROR_SAVING : {
							
							break;
						}
						default : {
							break;
						}
					}
				}
			}
			// The list the manager handed over is synced with the audio cache.
			syncCache();
		}
	}

	/**
	 * Reconciles the cache entry of each item in the activity's playlist with the files on disk
	 * and with the audio service's current track, off the main thread. The activity field must be
	 * set before execute, which syncCache does. doInBackground returns whether any entry changed,
	 * and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by syncCache before execute; doInBackground reads the services and playlist from it
		 * once, at the start.
		 */
		Audio275075 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			
			// Snapshots taken once, so a service or playlist replaced while the task runs does not
			// affect this pass.
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			Playlist playlist = activity.playlist;
			if (playlist != null && cacheService != null) {
				// online means any connection. Downloaded files count as available while their file
				// exists; queued downloads resume on any connection.
				boolean online = NetworkState.isOnline();
				if (audioService != null) {
					// When the service plays another list, isMe is false and every later use of
					// isCurrent is paired with isMe, so no item is handled as the current track.
					boolean isMe = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isMe ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each item, so a cancel from syncCache or onStop
					// ends the loop early; a cancelled AsyncTask calls onCancelled instead of
					// onPostExecute.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							// The item's uri is the cache key for every lookup and update below.
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasEntry(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								
								// A flagged entry loses its flag unless its cached file is
								// present. A kept flag is not counted as a change.
								if (cacheItem.cached) {
									if (!activity.cachedFileExists(cacheItem.filePath)) {
										cacheService.setItemFlag(key, false);	
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Set file flag based on whether the file exists
									if (activity.cachedFileExists(cacheItem.filePath)) {
										cacheService.setItemFlag(key, true);
									} else {
										cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									// A DOWNLOADED entry always counts as changed. It becomes
									// flagged if the file is present, and otherwise drops back
									// to NONE.
									updated = true;
								}
								
								// Resume queued downloads when online...
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are handed back to the download queue only when
								// online and only for downloadable, non-live items; offline they
								// stay QUEUED for the next sync.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.enqueueDownload(item.uri);
									}
								// Handle changes to purge 'interrupted' states...
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Mark PLAYING or STREAMING items that are not the current track as STOPPED
									if (!isMe || !isCurrent) {
										cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track of this list gets its live state written on every
							// pass, whether or not it had a cache entry: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service writes nothing
							// here.
							if (isMe && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// No audio service, just resolve downloaded state
					int count = playlist.size();
					// Without a service no item can be current, so only the file checks run and
					// queued downloads are not resumed.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (cacheService.hasEntry(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								
								if (cacheItem.cached) {
									if (!activity.cachedFileExists(cacheItem.filePath)) {
										cacheService.setItemFlag(key, false);	
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Set file flag based on whether the file exists
									if (activity.cachedFileExists(cacheItem.filePath)) {
										cacheService.setItemFlag(key, true);
									} else {
										cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			
			// Boxed so the Object-typed AsyncTask result can be cast back in onPostExecute.
			return new Boolean(updated);
		}
		
		@Override
		protected void onPostExecute(Object o) {
			Boolean updated = (Boolean)o;
			
			// The list redraws only when some entry changed, so a sync that changed nothing costs
			// no rebind of the visible rows.
			if (!isCancelled() && updated && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	
		@Override
		protected void onCancelled() {
			
		}
	}
	
	/**
	 * Local broadcasts only; created in onCreate, and all four receivers register through it in
	 * onStart and unregister in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The receiver fields are null while unregistered, and the null checks in onStart keep a
	 * second onStart from registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Taken from the binder in onServiceConnected and left set after a disconnect; onDestroy is
	 * the only place that clears it, so most uses check for null.
	 */
	private AudioService audioService;
	/**
	 * True from a successful bindService in onStart until onStop unbinds; false lets the next
	 * onStart try to bind again.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The sync task in flight, if any; syncCache cancels it before starting the next, and onStop
	 * cancels it and sets it to null.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private ServiceHelper cacheListener;

	/**
	 * Replaced from the toolbar theme in applyThemeColors; the start value stays only when the
	 * theme yields no resource id.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog, and read for its
	 * scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll position of the track info text; saved in the bundle so a recreated dialog can scroll
	 * back, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * The track info dialog's texts; they are kept in the bundle so the dialog can be refilled
	 * after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched; it is saved as a Parcelable, and when one is restored in
	 * onCreate the playlist load uses a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;	
	/**
	 * Written in TrackInfoResultListener.onError and read by isDifferentFromLastBad; volatile
	 * makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Row to play from the launching intent, -1 for none. It is used once, by whichever of
	 * refreshTrackList or onServiceConnected first finds both the service and the playlist, and is
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Decided in onCreate from the track type and file arrays; it gates the refresh on restart and
	 * the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh item stays in the options menu; it is kept in the bundle across
	 * recreation.
	 */
	private boolean needsRefresh;
	/**
	 * True while the refresh spinner should run but there is no menu item yet; onCreateOptionsMenu
	 * starts the spinner when it sees this flag.
	 */
	private boolean showRefreshProgress;
	private boolean playFirstPending;
	private boolean retainingConfig;
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is compared against
	 * no_track to decide whether a real title is shown.
	 */
	private String statusText;

	int sourceId = -1;
	/**
	 * Pending set-as-sound request. playType is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and itemId is the row; -1 in both means none. The pair survives the permission
	 * dialogs and the trip to the system settings screen.
	 */
	private int playType = -1;
	private int itemId = -1;
	
	private int controlsBackground;
	/**
	 * Views looked up lazily; onStop and playTrack set some of them to null so they are found
	 * again in the current layout.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed because no
	 * refresh is needed.
	 */
	private MenuItem refreshItem;
	
	/**
	 * The list this screen shows. It is replaced by the service's own instance when both hold the
	 * same list, and by each list that arrives from the manager.
	 */
	private Playlist playlist;
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called, so onStart does not bind twice and onStop
	 * unbinds even before the connection arrives.
	 */
	private boolean bindRequested = false;
	
	// Audio Configuration
	
	private PlayerType playerType = PlayerType.STREAM;
	
	// Context Menu and Option Menu options
	
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	
	/**
	 * All enabled; the ringtone entry also needs telephony, which onCreateItemContextMenu checks
	 * with hasTelephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Bound to the thread that builds the activity; task callbacks post their UI work through it.
	 */
	private final Handler handler = new Handler();
	
	// Utility
	
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the share text for an item. For example, title "Song", artist "Band" and year "1999"
	 * give "Song (Band, 1999)", and an album alone gives "Song (Album)". Without a title the URI
	 * is used. The result is formatted through the listening_to string unless it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = item.title;
				// Details join with ", " in artist, album, year order and skip empty parts. For
				// example, with no artist, album "A" and year "1999", the result is "Song (A,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = "";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					text += " (" + details + ")";
				}
				// Append the URI when the item shows it
				if (item.isLink()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		// An item with neither a title nor a uri gives an empty string, which callers replace with
		// the screen title.
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		return text;
	}
	
	/**
	 * Puts the expander-built list in the manager's shared slot before the request starts, then
	 * sends the ids of the resource arrays. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275075_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio275075/playlist_759186_712412_275075";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio275075_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275075_track_files);
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275075_track_titles);
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275075_track_descriptions);
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275075_track_types);
		// Use a different filename than the default...
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275075_playlist.json");
		// Save after expanding
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// startService returns at once; the list arrives later by broadcast, which is why the
		// spinner is started right after.
		startService(i);
		// Just animate refresh menu item
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist. It then
	 * restores the scroll row that savePlaylistState stored and, when the service is bound, starts
	 * a pending auto-play track.
	 */
	private void refreshTrackList() {
		if (trackList == null) return;
		
		if (trackList.getAdapter() == null) {
			// Setup adapter
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_audio275075));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
			if (adapter != null) {
				// Update the audio item view adapter's playlist
				adapter.setPlaylist(playlist);
			}
		}
		// Restore scroll position if there is one
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when no scroll position was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Without a bound service nothing plays yet; onServiceConnected handles the pending track
		// once the service is bound.
		if (playlist != null && audioService != null) {
			// If we have a pending track...
			if (autoPlayTrack >= 0) {
				// Play it if the service is active, or paused on another playlist
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on list B while this screen shows A plays the
				// track, but a service paused on A is left alone, so the user's pause stands.
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				// Clears pending flag
				autoPlayTrack = -1;
				
			// If there's no pending track, but we need to play the first track...
			} else if (playFirstPending) {
				// Play it if the service is active, or paused on another playlist
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the flag reset below is skipped; it is already false on
				// this path.
				return;
			}
			// Clear pending first track flag
			playFirstPending = false;
		}
	}
	
	
	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, which setRepeatMode and
	 * setPlaylistMode write.
	 */
	private SharedPreferences getModePrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity",
			Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getModePrefs();
		// With preferences present, a missing key yields OFF, so the playlist and service
		// fallbacks run only if getSharedPreferences gave null. A stored name that matches no
		// constant makes valueOf throw.
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",	
						Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getModePrefs();
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default when no mode is stored.
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", 
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in
	 * this activity's private preferences; called from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (trackLayoutManager != null) {
			int currentIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example with an empty list, which is stored as 0.
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further into pause.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, and tells them apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	} 

	/**
	 * False until the service is connected and a playlist is set; most player UI updates depend on
	 * it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Receives a stream's 7.html figures. A bad or empty page (codes -1 and -3) marks the url, so
	 * the next request for it skips the fetch; a failed connection tells the user.
	 */
	final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
		final AudioItem item;

		TrackInfoResultListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onResult(TrackMetadata2 info) {
			showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int error) {
			// Empty or bad pages record the url and still show the dialog without stream figures.
			// Other errors clear the fetch state and post the toast through handler so it runs on
			// the activity's thread.
			switch (error) {
				case MetadataFetchTask.ERROR_EMPTY_HTML:
				case MetadataFetchTask.ERROR_BAD_HTML:
					lastBadHtml = url;
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				default:
					trackInfoTask = null;
					pendingTrackItem = null;
					handler.post(new UnableToGetInfoRunnable());
			}
		}
	}

	/**
	 * Closes the progress dialog and tells the user the track info could not be read.
	 */
	final class UnableToGetInfoRunnable implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);
			Toast.makeText(Audio275075.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null url counts as not different, so the fetch is skipped and empty info is shown. For
	 * example, a url equal to lastBadHtml also gives false.
	 */
	private boolean isDifferentFromLastBad(String url) {	
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * path is the cached file's absolute path (CacheItem.filePath). An empty or null path, or a
	 * missing service, counts as no file.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * Below Android M, writing system settings needs no runtime grant; from M on it needs
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on Wi-Fi-only
	 * devices, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; only the ringtone, notification and alarm
	 * types are accepted, and any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE : {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION : {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM : {
				id = R.string.alarm_sound;
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(id);
	}
	
	/**
	 * Records the request in playType and itemId, then checks the storage permission. If it is
	 * missing, the request asks for it, with soundType as the request code so
	 * onRequestPermissionsResult knows which sound to set; if it is granted, the sound is set at
	 * once.
	 */
	private void requestStoragePermissionThenSet(int soundType, int itemIndex) {
		playType = soundType;
		itemId = itemIndex;
		int permCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			// True when the user denied the permission before, so an explanation dialog comes
			// first and its OK button asks again.
			boolean alreadyAsked = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (alreadyAsked) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int option) {
						switch (option) {
							case DialogInterface.BUTTON_POSITIVE : {
								ActivityCompat.requestPermissions(Audio275075.this,
									new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									playType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE :
							default : {	
								// Abort request
								playType = -1;
								itemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Abort request
						playType = -1;
						itemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio275075.this,
					new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					soundType);
			}
			return;
		}
		// Codes 1, 2 and 3 are ringtone, notification and alarm, the same numbering as the context
		// menu groups and the permission request codes.
		switch (soundType) {
			case 1 : {
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2 : {
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3 : {
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			default : {
				break;
			}
		}
		// Cleared only after a sound was set right away; on the permission path the pair stays set
		// until the result callback.
		playType = -1;
		itemId = -1;
	}

	/**
	 * Reached only where canWriteSettings is false, that is from Android M on. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult checks
	 * again before going on to the storage step.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemIndex) {
		playType = soundType;
		itemId = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int option) {
				switch (option) {
					case DialogInterface.BUTTON_POSITIVE : {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri must name this app, or the settings screen shows another
						// app's switch.
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE : 
					default : {	
						// Abort request
						playType = -1;
						itemId = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				// Abort request
				playType = -1;
				itemId = -1;
			}
		});
	}

	/**
	 * Empty or null messages are ignored; otherwise the one reused Toast shows the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	// UI 
	
	private void updateShuffleIndicator(ShuffleMode mode) {
		// SHUFFLE tints the icon with the accent colour; any other mode restores the default
		// shuffle icon and dims it with the secondary colour.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SHUFFLE : {
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL :
				default : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon, and OFF dims the icon with the secondary colour; the
	 * setColorFilter call after the switch sets the final tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int resId;
			int color = accentColor;
			switch (mode) {
				case ALL_TRACKS : {
					resId = R.drawable.ic_repeat_black_24dp;
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				case ONE_TRACK : {
					resId = R.drawable.ic_repeat_one_black_24dp;
					color = accentColor;
					break;
				}
				case OFF :
				default : {
					resId = R.drawable.ic_repeat_black_24dp;
					color = secondaryColor;
					break;
				}
			}
			indicator.setImageDrawable(getResources().getDrawable(resId));
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Playing counts only when the service is on this list, so exactly one of play and pause is
	 * visible, and a track from another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * On connect this stores the service, refreshes the footer and restarts the pause blink. It
	 * then reconciles the two playlists, starts any pending auto-play track and refreshes the
	 * shuffle and repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set service reference
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			if (audioService != null && isPlayingThisPlaylist() && 
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// If the activity has a playlist to set and the service has a 
			// playlist, just update the current active list to match the
			// services list, if it is the same as the activity's... otherwise
			// set the service's playlist to this one...
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this list with auto-play off, so
				// it does not start playing on its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both hold the same list, the activity switches to the service's
					// instance, so its current index and state show in the adapter. For example, a
					// service playing row 4 highlights row 4 here.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Don't let service auto-play until we want
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// Use playlist object with 'updated' state
						AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// refreshTrackList may have run before the service was bound and skipped the
				// pending track, so the same stopped-or-paused-elsewhere rule is applied here.
				if (autoPlayTrack >= 0) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());		
		}
	
		// Only serviceBound is cleared here; audioService stays set until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect this selects the shared cache file, merges this activity's own cache backup into
	 * it and starts a sync, so the rows show the merged download states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			// Always merge backup file, since loaded playlist may have changed
			cacheService.loadAndMerge("Audio275075_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};
  

	/**
	 * Each run flips the current-time text between visible and invisible using blinkVisible;
	 * stopBlinking stops the blinker and leaves the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reads the service position into the seek bar and time text, and posts itself again a second
	 * later only while the service is playing, so a pause ends the loop until updatePlayerUi posts
	 * it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Starts false, so the first blink hides the time text.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Sets this list's current index, hands the list to the service with auto-play off, and sends
	 * a play intent with TRACK_INDEX. An index with no adapter item, or a missing service, changes
	 * only the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Tell audio service to play the album/track...
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
			startService(i);
			// Force the track title view to be looked up again
			trackTitleView = null;
			// trackTitleView was set to null above, which makes updatePlayerUi take the title from
			// the service. When not yet bound, the activity binds with the same intent and leaves
			// the UI update to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Always looks up the seek bar again. While the service plays this list, it enables seeking,
	 * sets the maximum to the duration, shows position and total time, and starts the
	 * once-a-second updater. Otherwise it resets the footer to no track.
	 */
	private void updatePlayerUi() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				boolean hasTrack = audioService.isPrepared();
				if (hasTrack) {
					progressBar.setMax(audioService.getDuration());
					// If no title is shown yet, take it from the service
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String timeText;
					if (pos != -1) {
						progressBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					} else {
						progressBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					pos = audioService.getDuration();

					setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				// The listener is replaced on each call. Only drags by the user seek, and only
				// while this list plays, but the time text follows the drag in either case.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not this list: seeking is disabled, both times are reset to 0:00 and the title
				// shows no_track.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// Update track list selection
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Positions the new playlist at the track the service is playing and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// For example, if the service list is at index 3 and the new list holds the same item at
		// 3, index 3 is kept. If the item moved to 5, indexOf finds 5; if it is not found as an
		// object, it is looked up by uri; if it is still not found, -1 leaves the new list's index
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When equals reports the service list equal to the current list, positioning is
				// skipped and only the player state is copied; a service on an unrelated list
				// keeps its own list.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Start from the service list's own index, and keep it only while the new list
					// has the item the service is playing there.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Get current service state
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no list at all. The new list is then handed over
			// without positioning or a state copy. retryCount is reset to 0 in every case.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// Mark: OptionsMenu Action
	
	private void setPlaylistMode(ShuffleMode shuffleMode, String text) {
		// Set modes on current and activity playlists
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service list is shuffled on its own only when this list is null or hasSameOrder
		// reports a different order, so a list already in the same shuffled order, such as the
		// same instance shuffled above, is not shuffled a second time.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences modes = getModePrefs();
		if (modes != null) {
			SharedPreferences.Editor editor = modes.edit();
			if (editor != null) {
				// Saved so getShuffleMode returns it from now on, including for the next load or
				// expand.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Applies the mode to the service, this list, the indicator and preferences in that order,
	 * then shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		} 
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences modes = getModePrefs();
		if (modes != null) {
			SharedPreferences.Editor editor = modes.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * An item left unhandled is passed on to the superclass. The shuffle items apply their mode
	 * and still report unhandled, and the repeat items report unhandled when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {			
		
			case R.id.stop : {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			
			case R.id.shuffle_mode_off : {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on : {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}						
				break;
			}
			
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			
			// The scroll row and current track are saved first, so refreshTrackList can restore
			// the row once the expanded list arrives.
			case R.id.refresh : {
				// Save scroll position/last played track...
				savePlaylistState();
				// Expand the playlist...
				expandPlaylist();
				buildEventName();
				getString(R.string.Audio275075_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio275075");
				// Log refresh here
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			}
			
			case R.id.share : {
				String message = "";
				
				// Prefers the service's now-playing text while a track is prepared, even when it
				// belongs to another list, and appends the uri for link items. Otherwise it
				// describes this list's current item, and as a last resort it uses the screen
				// title.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					
					// If there is a current title...
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink()) {
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				// Otherwise describe the current item of this list
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				
				// Send fallback message if nothing else is available
				if (message.length() == 0) {
					message = getString(R.string.listening_to, MenuActionHelper.getTitle(this, sourceId));
				}
				
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(i);
				
				break;
			}
			
			default : {
				handled = false;
				break;
			}
		}
		
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}
	
	// Mark: ContextMenu Action
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id is the row, both set by
		// onCreateItemContextMenu; -1 means no row and goes to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 3 set a ringtone, notification or alarm sound. Where write-settings access
		// is missing, that is asked for first, and the storage permission step follows from
		// onActivityResult.
		switch (item.getGroupId()) {
			case 1 : {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			
			case 2 : {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			
			case 3 : {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			
			// Shares the row's description, or the screen title when the row has no title or uri.
			case 4 : {
				if (shareEnabled) {
					Intent i = null;
					Playlist plist = playlist;
					if (plist != null) {
						AudioItem audioItem = plist.getItem(itemId);
						if (audioItem != null) {
							String message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, MenuActionHelper.getTitle(this, sourceId));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
				}
				break;
			}
			
			// pendingTrackItem must be set before showDialog(3), because onPrepareDialog(3) reads
			// it to start the fetch.
			case 6 : {
				Playlist plist = playlist;
				if (plist != null) {
					AudioItem audioItem = plist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			
			// Play
			case 14 :
			// Click Item
			case 15 : {
				playTrack(itemId);
				buildEventName();
				getString(R.string.Audio275075_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275075");
				break;
			}
		
			// Pause
			case 16 : {
				// Acts only on a valid row of the list the service is playing, so pausing a row of
				// another list does nothing.
				boolean isMe = (audioService != null && playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && 			// For this list 
						playlist.isValidIndex(itemId));								// For a selectable item
			
				if (isMe) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			
			// Stop
			case 17 : {
				boolean isMe = (audioService != null && playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && 			// For this list 
						playlist.isValidIndex(itemId));								// For a selectable item
			
				if (isMe) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}

			// Restart from the beginning
			case 18 : {
				// If the service plays this list, it seeks to 0 and clears the stored progress.
				// Otherwise only the cache's stored progress for the row is cleared, so the track
				// starts from the top next time.
				if (audioService != null && playlist != null) {
					boolean isMe = playlist.isSamePlaylist(audioService.getPlaylist()) && 		// For this List
							playlist.isValidIndex(itemId);										// For a selectable item
				
					boolean changed = false;
					if (isMe) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			
			// Download and play
			case 11 : {
				// Builds a play intent for the row and wraps it in a PendingIntent that the cache
				// service can send when the download finishes. The playlist id, manager prefix,
				// title and a pending load intent go along so the service can reload this list.
				Playlist plist = playlist;
				if (plist != null) {
					AudioItem audioItem = plist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent apart
							// from earlier ones, since PendingIntents with equal intents and the
							// same code would be matched as one.
							int requestCode = IdGenerator.next();
							String playlistId = plist != null ? plist.id : null;
							String title = audioItem.title;
							Intent i = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
							i.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
							i.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
							if (playlistId != null) {
								i.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", playlistId);
							}
							i.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275075_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								i.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
							}
							// Add playlist load intent...
							Intent loadIntent = Audio275075_PlaylistManager.createLoadIntent(this, "Audio275075_playlist.json");
							i.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
							// If cacheService is started, use that instead of start/intent...
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									// A bound cache service is called directly; otherwise the
									// download is started as a command with the same uri and
									// autoplay intent.
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								buildEventName();
								getString(R.string.Audio275075_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio275075");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Queue for download
			case 12 : {
				Playlist plist = playlist;
				if (plist != null) {
					AudioItem audioItem = plist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Queues without playing; when the cache service is not bound, it is
							// started with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			
			// De-queue download
			case 13 : {
				Playlist plist = playlist;
				// Cancelling needs the bound service; without it nothing happens.
				if (plist != null && cacheService != null) {
					AudioItem audioItem = plist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			
			// Delete from cache
			case 19 : {
				Playlist plist = playlist;
				if (plist != null) {
					AudioItem audioItem = plist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			
			default : {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the footer from its stub, wires the controls and sets up the list, then restores
		// saved fields. It then gets the playlist by one of three paths: waiting for a load or
		// expand already in progress, requesting a load with a max age, or building the list
		// directly from resources when it cannot be expanded.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the main activity title...
		setActivityTitle(R.string.Audio275075_activity_title);
		
		// Inflate footer
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Wire footer controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		
		boolean wasFetchingInfo = false;
		// Restores the fields written by onSaveInstanceState; a restored status text goes back
		// into the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			wasFetchingInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Row to auto-play, or -1 when the launching intent asked for none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		// Get playlist or expand it if not available..
		if (!Audio275075_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list is loaded from the manager's saved file, and stays visible in the
			// refresh menu.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio275075_track_types,
					R.array.Audio275075_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Don't force re-poll on orientation changes or after track info fetch
				long maxAge = 1000l * 60l * 60l * 24l;
				if (showingTrackInfo || wasFetchingInfo) {
					maxAge = 0;
				}
				requestPlaylistLoad(maxAge);			
			} else {
				// A list that cannot be expanded is built at once from the four resource arrays
				// and shown without any manager request.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio275075/playlist_759186_712412_275075";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275075_track_files
					, R.array.Audio275075_track_titles
					, R.array.Audio275075_track_descriptions
					, R.array.Audio275075_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the list; a fresh start
			// still decides whether the refresh item is needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio275075_track_types,
					R.array.Audio275075_track_files);
				needsRefresh = playlistExpandable;
			}
			// Notify we are expanding if we are
			if (Audio275075_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}
	
	private int displayRotation = -1;
	
	/**
	 * statusText is updated even when the view is missing, so later no_track checks and the bundle
	 * save see the latest text.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}
	
	/**
	 * Does nothing until the time view has been looked up, since there is then no blink to undo.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Play hands this list to the service and plays its current index; previous and next go
	 * through the service only when it plays this list, and otherwise just move this list's index
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Tell audio service to play the album/track...
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				startService(i);
				buildEventName();
				getString(R.string.Audio275075_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275075");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles from the saved mode, not from the indicator's look, and confirms with a
			// toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF : {					
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK : {
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS : {
					setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				}
				
				default : {
					break;
				}
			}
		}
	}

	// Mark: Context Menu
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for a row. Each item is added with the row as its id and an
		// action group that onContextItemSelected switches on; invalid rows get no item menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
		// A downloadable track offers what its cache state allows: cancel while it downloads,
		// the player's controls while it is the current track, else play/delete or download.
		AudioItem cacheTrack = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
			// Without a bound cache service, CacheItem.empty() is used for the row's cache state.
			CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
			boolean current = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			// The first matching case wins. A queued or downloading track offers cancel; the
			// playing or paused current track offers resume or pause, stop and rewind; a cached
			// file offers play and delete; anything else offers download and play, or download
			// only.
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
				if (audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				} else {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			} else if (cacheItem.cached) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	// Mark: Options Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for lists that can be refreshed, and a spinner requested
		// before the menu existed starts now.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);		
			if (showRefreshProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat items always follow the
	 * saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu modes = mode.getSubMenu();
			if (modes != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				mode = modes.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		
		// Set repeat mode menu item
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu modes = mode.getSubMenu();
			if (modes != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ALL_TRACKS : {
						id = R.id.repeat_mode_all;
						break;
					}
					
					case ONE_TRACK : {
						id = R.id.repeat_mode_single;
						break;
					}
					
					case OFF :
					default : {
						id = R.id.repeat_mode_off;
						break;
					}
				}
				mode = modes.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Bundle Save State	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate. The scroll offset is saved only while
		// the info dialog is showing, so onCreate otherwise gets its default of 0.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Set scroll data...
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll container inside the dialog layout supplies the offset that
			// onPrepareDialog posts back.
			View s = trackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				trackInfoScrollY = s.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Mark: Track Info

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 result) {
		// The fetch state is cleared at once. The dialog work is posted through handler, so it
		// runs on the activity's thread whichever callback calls this, and the analytics label
		// records whether the url was marked bad.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info", 
							isDifferentFromLastBad(item.uri) ? 
									"Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * For example, item "Radio" with song title "Tune" gives the title "Radio", two line
	 * separators, then "Tune". A non-zero status reads as online. Streams never have artist, album
	 * or year, so those fields are cleared.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackMetadata2 result) {
		String metadata;
		if (result != null && result != TrackMetadata2.empty()) {
			String newline = System.getProperty("line.separator");
			// Show the stream description below the title
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

			metadata = getString(
					result.status != 0 ? 
					R.string.metadata_status_online : R.string.metadata_status_offline);
			metadata += newline;
			metadata += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			metadata += newline;
			metadata += getString(R.string.metadata_peak_listeners, result.peakListeners);
			metadata += newline;
			metadata += getString(R.string.metadata_max_listeners, result.maxListeners);
			metadata += newline;
			metadata += getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			metadata = "";
		}

		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows fetch progress. Dialog 3 is removed with
	 * removeDialog after each fetch, so every showDialog(3) builds a new one and onPrepareDialog
	 * starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this)
			.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			// Create the dialog
			.create();
			break;
		}
		case 3: {
			ProgressDialog p = new ProgressDialog(this);
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			p.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and forgets the item; with
					// no task running, the dialog is left to close on its own.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}});
			dialog = p;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 fills each section and hides the ones with empty text. Dialog 3 starts the fetch
	 * that fits the item: stream figures for live streams unless the url is already marked bad,
	 * tag data from an asset file, or tag data from a local uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				v = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				v = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				v = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				v = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);

						final ScrollView s = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (s != null) {
							// Posted, so the scroll runs after the new text is laid out and the
							// saved offset can be reached.
							s.post(new Runnable() {
								@Override
								public void run() {
									s.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
				}
			}
			break;
		case 3: {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				boolean live = item.type.isLiveStream();
				if (live) {
					// Don't try to get metadata if we already know it's not there...
					if (isDifferentFromLastBad(item.uri)) {
						// The listener closes the progress dialog and opens dialog 2 through
						// showTrackInfo.
						pendingTrackItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoResultListener(item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void done(TrackMetadata2 info, String source) {
						}

						@Override
						public void canceled() {
						}

						@Override
						public void error(String errorMessage) {
							handler.post(new UnableToGetInfoRunnable());
						}

						// The tag data arrives through progress, which closes the progress dialog
						// and shows whatever artist, album and year it found.
						@Override
						public void progress(TrackMetadata result) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);

							trackInfoTitle = item.title;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							if (result != null) {
								trackInfoArtist = result.artist;
								trackInfoAlbum = result.album;
								trackInfoYear = result.year;
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed, for example folder "music" and uri
							// "a.mp3" open asset "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
						} catch (IOException e) {
							// An asset that cannot be opened shows the dialog with the item's own
							// title and description instead of an error toast.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata2.empty());
									}});
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else {
				// No item to fetch, for example after a recreation without a saved item, so the
				// progress dialog is removed at once.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}});
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		default:
			break;
		}
	}

	// Mark: Activity States
	
	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Starts and binds the cache service, registers the four receivers, binds AudioService without
	 * starting it, and refreshes the footer. The null and bound checks keep a repeated onStart
	 * from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// bindService returns false when binding fails; cacheBound then stays false and the
			// next onStart tries again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		
		// Re-check player type since it may have updated...
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Bound only; the audio service is started by the play and control intents.
			Intent i = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		updatePlayerUi();
	}

	/**
	 * Reloads a refreshable list when the screen comes back: an expanded list is expanded again,
	 * and a saved one is loaded if no older than one day. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275075_PlaylistManager.readStatus(this);
			// If it's already expanded, just refresh it...
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(1000l * 60l * 60l * 24l);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Hands the list over through the manager's shared slot before the save starts; the manager
	 * answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.action.SAVE", null, 
				this, Audio275075_PlaylistManager.class);
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275075_playlist.json");
		Audio275075_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the scroll row and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Undoes onStart: it unbinds the cache service and unregisters its receiver, saves a
	 * refreshable list unless the manager is busy, cancels the sync task, unbinds AudioService and
	 * unregisters the rest. It also drops view references so they are found again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Save playlist with latest state unless a save is already running
		if (playlistExpandable && !Audio275075_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when a bind was requested even if the connection never arrived, since
		// bindService was already called.
		if (serviceBound || bindRequested) {		
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Refresh UI references
		trackTitleView = null;
		progressBar = null;
		
		// The animation may already be stopped; stop it in any case
		stopRefreshAnimation();
		stopBlinking();
	}
	
	/**
	 * Cancels any info fetch and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Request codes 1 to 3 are the sound kinds sent by requestStoragePermissionThenSet; the row
	 * comes from itemId stored before the request, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 1 : {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2 : {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3 : {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
			}
		}
		playType = -1;
		itemId = -1;
	}

	
	/**
	 * Code 50 is the return from the write-settings screen; if access is now granted, the pending
	 * request continues with the storage permission step, and otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the write settings screen
			case 50 : {
				if (canWriteSettings()) {
					if (playType != -1 && itemId != -1) {
						requestStoragePermissionThenSet(playType, itemId);
					}
				} else {
					playType = -1;
					itemId = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Mark: Set As Sound	
	
	private void setAsSound(int itemIndex, int type) {
		// Checked in order: mounted external storage, a playlist, a valid row, not a live stream,
		// and telephony for ringtones. Each failure shows its own toast; only when all pass is
		// SetRingtoneService started with the item, folder and sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			Playlist plist = playlist;
			if (plist != null) {
				if (plist.isValidIndex(itemIndex)) {
					item = plist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent= new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", plist.folder);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Mark: Playlist activity
	
	private void requestPlaylistLoad(long maxAge) {
		// The manager decides from maxAge, in milliseconds, whether its saved list is usable, and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.action.LOAD", null, 
				this, Audio275075_PlaylistManager.class);
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275075_playlist.json");
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	
	/**
	 * With a menu item, the spinner layout replaces its view and the pending flag is cleared.
	 * Without one, the flag is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean supported = true;
		if (refreshItem != null) {
			supported = false;
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
		}
		// Without a refresh menu item yet, remember to start the animation
		// once the menu is created...
		showRefreshProgress = supported;
	}
	
	// Make sure we stop animations after loading/expanding playlist...
	private void stopRefreshAnimation() {
		// Restores the plain refresh icon if there is one and drops any pending start.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		showRefreshProgress = false;
	}
	
	
	/**
	 * -1 takes the accent from the toolbar theme's text colour. The secondary colour is the
	 * theme's inactive variant of the accent, or the accent itself without a theme, and the footer
	 * buttons, texts and indicators are tinted with them.
	 */
	private void applyThemeColors(int itemColor) {
		if (itemColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context ctx = ThemeUtils.themedContext(this, themeId);
				accentColor = itemColor = ThemeUtils.getTextColor(ctx); 
			}
		} else {
			accentColor = itemColor; 
		}
		
		// Make sure secondary color is set
		secondaryColor = accentColor;
		
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context ctx = ThemeUtils.themedContext(this, themeId);
			secondaryColor = ThemeUtils.getInactiveColor(ctx, accentColor);
		}
		
		// Apply to any additional views that need it which are not attribute-based
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	/**
	 * A background of -1 leaves the footer background as it is; the foreground goes on to the
	 * single-argument overload.
	 */
	@Override
	protected final void applyThemeColors(int background, int foreground) {
		if (background != -1) {
			controlsBackground = background;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackground);
			}
		}
		applyThemeColors(foreground);
	}

	/**
	 * Activity class names come from a shared resource array.
	 */
	@Override
	public final String[] getActivityClasses() { 
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared ad gate, passing "none" as its key.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isEnabled(this, "none");
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Supplies the audio_main layout that holds the list, the footer stub and the ad container.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	// Mark: Base Implementation
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275075_activity_title);
	}

	/**
	 * Negative positions, such as a row that is no longer in the adapter, are ignored; otherwise
	 * the tap plays that row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		
		playTrack(position);
		buildEventName();
		getString(R.string.Audio275075_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275075");
	}
}
