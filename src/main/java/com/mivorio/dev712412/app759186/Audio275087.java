/*
 * Shows a list of audio tracks with a playback bar, and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloads. The shared playlist field is either built at once
 * from resource arrays or loaded and expanded by the Audio275087_PlaylistManager service, whose
 * results come back as local broadcasts. Receivers for those broadcasts, for player state and for
 * cache events update the list, the transport buttons and the playlist the service plays. onStart
 * binds both services and registers every receiver, and onStop undoes all of it and saves an
 * expandable playlist. A CacheSyncTask runs in the background after each load or cache event to
 * match cache entries with files on disk and the player's state. Row context menus lead to
 * ringtone setting through a settings and storage permission flow, sharing, downloading and a
 * two-step track info dialog.
 */
package com.mivorio.dev712412.app759186;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport buttons and takes row taps and context-menu creation from
 * AudioListAdapter, which is given this activity for both roles in refreshList.
 */
public class Audio275087 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so one gate is shared by every instance; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	// Music controls
	private SeekBar seekBar;
	/**
	 * Views are found lazily by setCurrentTime, setTotalTime and setTrackTitle and kept; onStop
	 * clears trackTitleView and seekBar so the next start finds them again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Replaced in each onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * in instance state, and several handlers compare it with the no_track string to decide
	 * whether the title may be overwritten.
	 */
	private String statusText;

	// List
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Toast support
	private Toast toast = null;

	// Theme colors
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colors start equal; applyThemeColors recomputes them from the toolbar theme or an
	 * explicit accent during onCreate.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Set only when applyThemeColors(background, accent) receives a background other than -1.
	 */
	private int primaryColor;

	// If service was bound in onStart
	private boolean serviceBound = false;
	/**
	 * True from a bindService request until onStop, so onStart does not bind a second time while a
	 * connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;

	// Track which (if any) context menus are shown
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Passed to MenuActionHelper.getTitle to build the share text when no track text can be built.
	 */
	int stationId = -1;

	// Support for permissions
	private int pendingPermissionCode = -1;
	/**
	 * Paired with pendingPermissionCode to remember which ringtone request and which row are
	 * waiting on a permission; -1 in both means nothing is pending, and every outcome of the flow
	 * resets them.
	 */
	private int pendingTrackIndex = -1;

	// Blinker for blinking the current time text when the track is paused
	private boolean blinkOn = false;
	/**
	 * Each tick flips blinkOn and shows or hides the elapsed time, so the label flashes while
	 * playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily and may not exist yet.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Used for updating the seekbar
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second for the position and mirrors it in the bar and the
	 * elapsed-time label.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Seek bar will keep updating itself until the service stops playing
					if (audioService.isPlaying()) {
						// The chain stops as soon as the service is not playing; refreshPlayerUi
						// starts a new one when playback resumes.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Screen rotation at the time the activity was created
	private int lastRotation = -1;

	// Track to play automatically, taken from the launching intent
	private int autoPlayTrack = -1;

	// Play the first track once the service and the playlist are ready
	private boolean pendingAutoPlay;
	/**
	 * Set when the framework asks for a non-configuration instance, cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is found. It is kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
	 * comes from resource arrays that Playlist.isExpandable accepts.
	 */
	private boolean needRefreshAction;
	/**
	 * When true the list is loaded from or expanded into a file by the playlist manager service,
	 * onRestart reloads it, and onStop saves it.
	 */
	private boolean playlistExpandable;

	// Playlist
	private Playlist playlist;

	// Track info dialog state
	int trackInfoScrollY;
	/**
	 * The track info dialog's texts and scroll offset are kept in these fields and in instance
	 * state, so a recreated activity can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The metadata task behind the progress dialog; cancelling that dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from a metadata task callback and read by isNewHtml, hence volatile; a uri equal to
	 * this value skips the live-stream metadata fetch.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it, and onCreate
	 * uses it to request a playlist with no age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState for
	 * the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Set at the start of onCreate; every receiver here is registered on it, so only broadcasts
	 * sent inside this process arrive.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A context menu item carries the action in its group id and the track index in its item id;
	 * onContextItemSelected switches on the group.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_ENQUEUE = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY_LATER = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PLAYTIME = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Ids for the showDialog and onCreateDialog dialog mechanism.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes are stored in pendingPermissionCode, passed to requestPermissions, and mapped
	 * back to a ringtone type in onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	// Ringtone types passed to the SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Values 1, 2 and 4 are sent to SetRingtoneService as the ringtone type; getRingtoneTypeName
	 * throws for any other value.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Keys in the getPrefs file; the modes are stored by enum name and read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Reference to the audio service
	private AudioService audioService;
	/**
	 * Takes the service reference, adopts or hands over a playlist, and runs any pending auto-play
	 * once the service is connected.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through its serviceRef; this cast expects an
			// AudioService there.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// Restores the paused blinking when the service is paused on this activity's list.
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A service with no playlist or an empty one gets this list without starting playback;
			// retry count and auto-play are reset each time.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both describe the same list, the service's instance replaces ours so
					// index, order and state match, and the adapter is switched to it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the playlist the service is already playing
						playlist = servicePlaylist;

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The requested track plays only when the service is stopped, or paused on a
				// different list, so playback already running on this list is not restarted.
				// Example: AutoPlayTrack 3 with the service stopped plays track 3; with the
				// service playing this list nothing happens, and the request is still consumed.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
						|| audioService.isPaused() && !sameList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons follow the stored preferences, not the service's list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when we disconnect without unbinding, such as if we crash
			serviceBound = false;
		}
	};

	/**
	 * Holds the result of bindService, so it is true while a bind is pending as well as after the
	 * connection.
	 */
	private boolean cacheBound;

	// Reference to the download cache service
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHelper serviceHelper;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connection the service is given its current data file and merges entries from the
			// per-activity file, then the list is reconciled with the cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275087_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHelper = null;
		}
	};

	// Receiver for updating the UI when the audio service changes playback
	// state
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Player broadcasts for state, position, now-playing text, track change and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's list, so playback of
			// another list never changes this screen.
			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				// Change the UI to match the current playback state
				String playbackStateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (state) {
				// A track is loading: show its title and the pause button, and reset the bar and
				// time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// seekBar may have been cleared by onStop, so it is looked up again here.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControls(false);
					// Any title other than the no_track text is cleared, so a stopped player shows
					// an empty title rather than a stale one.
					stopBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// refreshPlayerUi reads duration and position and restarts the once-a-second
				// progress polling.
				case Playing:
					refreshPlayerUi();
					updateControls(true);
					stopBlink();
					break;
				// Paused shows the play button and starts the blinking elapsed time.
				case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Rows redraw so they reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The position extra defaults to 0 when absent.
			if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, non-empty text is blanked
				// unless the title already shows no_track or nothing; example: stopped with title
				// "Song" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			// Track changes need no work here; the state broadcast that follows updates the UI.
			if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// An error message replaces the track title; a broadcast without one changes nothing.
			if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	// Receiver for updating the UI when the audio cache service receives updates
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * LOADED triggers a new cache sync, ERROR shows a toast, and every action, STATUS_CHANGE
		 * included, redraws the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
				syncCache();
			} else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
				// Without a message, one is built from the file name; with neither nothing is
				// shown.
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275087.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	// Synchronizes the cache states of the playlist items with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by syncCache before execute; the background pass reads the owner's playlist and both
		 * services through it.
		 */
		Audio275087 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns true when any cache entry was changed, which makes onPostExecute redraw the
			// list.
			boolean updated = false;
			Playlist playlist = owner.playlist;
			AudioCacheService cacheService = owner.audioCacheService;
			AudioService audioService = owner.audioService;

			if (playlist != null && cacheService != null) {
				// Queued downloads are only started when NetworkState.isWifi() reports true.
				boolean download = NetworkState.isWifi();
				if (audioService != null) {
					// With a different list in the player no row is the current one, so a
					// placeholder from AudioItem.empty() is compared against instead.
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only items that already have a cache entry are reconciled; others
							// are left as they are.
							if (cacheService.hasEntry(uri)) {
								// Merge the downloaded files with the current active download list
								CacheItem cachedItem = cacheService.getCacheItem(uri);
								// A flagged entry whose file path is empty, null or missing on
								// disk loses its flag.
								if (cachedItem.cached) {
									boolean isDownloaded = cacheService != null
											&& cachedItem.filePath != null && cachedItem.filePath.length() > 0
											&& new File(cachedItem.filePath)
													.exists();
									if (!isDownloaded) {
										cacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry without the flag gets it when the file
									// exists and otherwise falls back to NONE; both count as a
									// change.
									boolean isDownloaded = cacheService != null
											&& cachedItem.filePath != null && cachedItem.filePath.length() > 0
											&& new File(cachedItem.filePath)
													.exists();
									if (isDownloaded) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState cacheState = cachedItem.state;

								// On Wi-Fi, queued items that are downloadable and not live
								// streams are sent to the download queue.
								if (download && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.enqueueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on a row that is no longer
									// the player's current item becomes STOPPED.
									boolean keepCurrentState = sameList && isCurrentItem;
									if (!keepCurrentState) {
										cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current row takes STREAMING or PLAYING from the player, or
							// PAUSED; a stopped player leaves the row's state unchanged.
							if (sameList && isCurrentItem) {
								if (audioService.isPlaying()) {
									cacheService.setItemStatus(uri,
											audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player only the file checks run: no downloads are started and no
					// playback states are written.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasEntry(uri)) {
								CacheItem cachedItem = cacheService.getCacheItem(uri);
								if (cachedItem.cached) {
									boolean isDownloaded = cacheService != null
											&& cachedItem.filePath != null && cachedItem.filePath.length() > 0
											&& new File(cachedItem.filePath)
													.exists();
									if (!isDownloaded) {
										cacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = cacheService != null
											&& cachedItem.filePath != null && cachedItem.filePath.length() > 0
											&& new File(cachedItem.filePath)
													.exists();
									if (isDownloaded) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

		/**
		 * After cancel AsyncTask calls this instead of onPostExecute, so a superseded pass never
		 * redraws the list.
		 */
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// Checks isCancelled again, so a pass cancelled after its background work still does
			// not redraw.
			if (!isCancelled() && updated) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * At most one pass is tracked; syncCache cancels it before starting another, and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	// Receiver for updating the UI when the playlist manager service gets
	// updates
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Handles results from the playlist manager service: loaded, not loaded, expanded, saved and
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the field is replaced, since afterwards the comparison would be
				// against the new list. A service with no playlist counts as current.
				boolean isCurrent = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes come from preferences, so the loaded list keeps the user's present
				// shuffle and repeat settings rather than the ones saved with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through a static field, not through the intent.
				Playlist loadedPlaylist = Audio275087_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A freshly loaded list is saved straight back; an expanded list is saved by
					// the manager itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();

					// The service adopts the new list only when it was playing the old one or had
					// none.
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				syncCache();
				return;
			}

			// When no saved list can be loaded, the list is rebuilt from resources, whose result
			// arrives later as PLAYLIST_EXPANDED.
			if ("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Cannot load expanded playlist. Create a new expanded playlist
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio275087_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				stopRefreshProgress();

				syncCache();
				return;
			}

			if ("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw; only an expanding error changes
					// the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
				return;
			}
			// The list the manager handed over is synced with the audio cache.
			syncCache();
		}
	}

	// Receiver for handling responses from the SetRingtoneService
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Both ringtone outcomes are received and deliberately do nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone was set - no post action
				return;
			}

			if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
				// an error occurred - no post action
				return;
			}
		}
	}

	/**
	 * Gets the event name for use in tracking analytics
	 *
	 * @return the event name
	 */
	private static String getEventName() {
		// Lower-casing the literal always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an audio item.
	 *
	 * @param audioItem the item to describe
	 * @return the "listening to" text
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)". A
		// remote item then gets a space and its uri appended. Without a title the uri alone is
		// used. A non-empty result passes through the listening_to format; otherwise "" is returned.
		String nowPlayingText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The title always goes first
				nowPlayingText = audioItem.title;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";
					// Album first, then artist, then year, comma separated; example: title "Song",
					// album "Best", year "2000", no artist gives "Song (Best, 2000)".
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist) {
							nowPlayingText += ", " + artist;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveArtist) {
						nowPlayingText += artist;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// A remote item's uri is appended even when a title was built.
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				// Without a title, use the track's uri
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		// The listening_to format is applied only to a non-empty result.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;

		return nowPlayingText;
	}

	/**
	 * Asks the playlist manager service for the saved list no older than maxAge milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		// Start a service to see if there's a cached playlist.
		Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.LOAD", null, this,
				Audio275087_PlaylistManager.class);
		// The same file name is used by savePlaylist, by expandPlaylist and by the load intent
		// built for deferred playback.
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275087_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called from the live-stream metadata callbacks. Task fields are cleared at once, and the
	 * dialog work is posted to the handler, which belongs to the main thread because the field is
	 * created during activity construction.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcastString = "";
					// A null result or the TrackMetadata2.empty() instance gives just the item
					// title and no listener section.
					if (metadata == null || metadata == TrackMetadata2.empty()) {
						trackInfoTitle = audioItem.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// A song title goes under the item title after a blank line; example: item
						// "Radio X" and song "Hit" give "Radio X", an empty line, then "Hit".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine
									+ newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A nonzero status reads as online; the listener counts and bitrate follow
						// on separate lines.
						shoutcastString = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastString += newLine;
						shoutcastString += getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners);
						shoutcastString += newLine;
						shoutcastString += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcastString += newLine;
						shoutcastString += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcastString += newLine;
						shoutcastString += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastString;
					// Artist, album and year stay empty for streams, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					// The event label records whether this uri differed from the last value stored
					// in lastBad7Html.
					Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sets the shuffle button's drawable and tint from the mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Show the toggle shuffle checked state in an activity icon
		int color = inactiveColor;

		ImageButton shuffleIndicator = (ImageButton) Audio275087.this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
			// restores the drawable with the inactive tint; any other mode resets both and returns
			// early.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode in order to the local list, the service's list, the icon, the stored
	 * preference and an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update the current playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local list straight away; turning it off only
			// changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service play list
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is reshuffled only when hasSameOrder says its order
					// differs from the local list, or when there is no local list.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator toolbar control
		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * OFF shows the plain repeat drawable inactive, ONE_TRACK the repeat-one drawable active, and
	 * ALL_TRACKS the plain drawable active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Show the repeat mode state in an activity icon
		int color = inactiveColor;

		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(Audio275087.this,
						R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local list, the icon and the stored preference,
	 * then shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update the background service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the current playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the RepeatIndicator toolbar control
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument, and
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelClickListener) {
		new AlertDialog.Builder(Audio275087.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelClickListener)
				.create()
				.show();
	}

	/**
	 * The pause button replaces the play button only while playing and while the service plays
	 * this activity's list; the other state shows play.
	 */
	private void updateControls(boolean playing) {
		// We show different controls depending on the state of the audio service and whether or
		// not it is running the current playlist
		boolean showPause = playing && isCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A single Toast is reused, so quick messages replace each other instead of queueing up.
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

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String value = preferences.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			// An unknown stored name makes valueOf throw; the fallbacks below apply only when no
			// preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String value = preferences.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same scheme as the repeat mode, with SEQUENTIAL as the default name.
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Gives the service a new list while keeping its current track selected in it.
	 */
	private void updateServicePlaylist(Playlist audioPlaylist) {
		if (audioService != null && audioPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds the same object as the field, the index
				// carry-over is skipped.
				if (!servicePlaylist.equals(playlist)) {
					// A genuinely different list is not pushed, so playback of another list is not
					// replaced.
					if (!servicePlaylist.isSamePlaylist(audioPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the new list's item at it is the
					// service's current item. Otherwise the item is looked up in the new list by
					// identity, then by uri. An index of -1 leaves the new list's current index
					// unchanged.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = audioPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = audioPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service plays its index 2, but that item sits at index 5 in the
					// new list; index 2 fails the check, indexOf finds 5, and 5 becomes current.
					if (audioPlaylist.isValidIndex(index)) {
						audioPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's state so rows can show it.
				audioPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(audioPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Stores the first fully visible row plus the list's player state and current index in the
	 * activity's preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter once and later only swaps its list, then restores the saved scroll
	 * position and runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275087));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: a requested track plays only when the service is
			// stopped, or paused on another list, and the request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state, reads the auto-play request,
	 * and then builds the list at once or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first, since every later broadcast registration uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio275087_activity_title);

		// The stub marks where the controls go in the layout; NO_ID keeps the inflated layout's
		// own root id.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if(stub != null)
		{
			// Use the viewstub as a layout position placeholder
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Play the specified track in the list
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause the currently playing track
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Skip to the previous track
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Skip to the next track
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Toggle shuffle indicator
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Toggle repeat indicator
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create tracks list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the list itself, which lets RecyclerView skip relayouts of the
		// container.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		// A restored dialog or an interrupted fetch counts as pending track info, which changes
		// the age limit used when loading the list below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check for autoplay intent values.
		Intent intent = getIntent();
		if (intent != null) {
			// See if we need to auto-play a track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit AutoPlayTrack triggers playback in this activity.
		pendingAutoPlay = false;
		// See if we have an existing playlist to create
		if (!Audio275087_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable list is loaded from its saved file and any
			// other list is built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio275087_track_types,
					R.array.Audio275087_track_files);
			if (playlistExpandable) {
				// Assume an upcoming PlaylistStatus.SAVED broadcast
				needRefreshAction = true;

				// The limit is 24 hours, 86,400,000 ms, normally, and 0 when the track info dialog
				// is being restored.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 24L*60L*60L*1000L : 0L;

				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander;

				// Create the track playlist and add tracks
				playlistExpander = new Playlist.PlaylistExpander(this);
				// Formats to "Audio275087/playlist_759186_712412_275087".
				playlistExpander.path = String.format("%s/playlist_759186_712412_275087", "Audio275087");
				playlistExpander = playlistExpander.withResources(this,
						R.array.Audio275087_track_files,
						R.array.Audio275087_track_titles,
						R.array.Audio275087_track_descriptions,
						R.array.Audio275087_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy loading or expanding: a fresh start works out the flags, while a
			// restored start already has them from the bundle.
			if (savedInstanceState == null) {
				// Assume an upcoming PlaylistStatus.EXPANDED broadcast
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio275087_track_types,
						R.array.Audio275087_track_files);
			}
			// The spinner only shows for expansion, not for a plain load.
			if (Audio275087_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 takes the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			// A pass still running reads the state from before the latest change; cancelling lets
			// it stop at its next isCancelled check.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Binds both services and registers all four receivers, each only if not already done, then
	 * redraws the player with whatever is known so far.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// A failed bind leaves the flag false, so onStop will not unbind a connection that was
			// never made.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache receiver is registered here and unregistered in onStop, so cache events are
		// only handled while the screen is started.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// Check for binding service
		if (!serviceBound && !serviceBinding) {
			// Marks the bind as in flight so a second onStart before the callback does not bind
			// again.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Hook up to AudioService broadcasts
		if (audioServiceReceiver == null) {
			// All five player actions go to one receiver, which dispatches on the action.
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Hook up to SetRingtoneService broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Hook up to Audio275087_PlaylistManager broadcasts
		if (playlistManagerReceiver == null) {
			// The manager's five actions; anything outside this filter never reaches the receiver.
			IntentFilter playlistManagerServiceFilter = new IntentFilter(
					"com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerServiceFilter.addAction(
					"com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerServiceFilter.addAction(
					"com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerServiceFilter.addAction(
					"com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerServiceFilter.addAction(
					"com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.ERROR");
			playlistManagerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerServiceFilter);
			}
		}

		// Until the player connects, audioService may be null, and then the bar is disabled and
		// the title shows the no_track text.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An interrupted fetch is saved as its item, so onCreate can tell a fetch was under way.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the stored field value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list is refreshed: an EXPANDED status expands again and SAVED reloads
		// the file with the 24-hour limit; other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275087_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24L*60L*60L*1000L;
				loadPlaylistFile(maxAge);
			}
		}
	}

	/**
	 * Undoes onStart in order: cache service and receiver, saving the list, the sync pass, the
	 * player binding, the other receivers, cached views and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (playlistExpandable) {
			// No save is started while the manager is already saving or expanding.
			if (!Audio275087_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the connection has not been made yet, since the bind request itself
		// has to be undone.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		// The shared gate decides with the key "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275087_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(Audio275087.this,
				(LinearLayout) Audio275087.this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A background of -1 keeps the current bar color; the accent is always applied.
	 */
	@Override
	protected final void applyThemeColors(int background, int accent) {
		if (background != -1) {
			primaryColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(primaryColor);
			}
		}
		applyThemeColors(accent);
	}

	/**
	 * Each id maps to one action; prev and next fall back to moving the local selection when the
	 * service is not on this list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this list before the play intent, so the track index in the
				// intent refers to it.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// The list's current index is played, or 0 without a list.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getString(R.string.Audio275087_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275087");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// With the service on this list it skips tracks itself; otherwise only the local
			// selection moves and nothing plays.
			if (isCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes based on the stored mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a row's menu; every entry uses the row's index as item id and its action as group.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null) {
			return;
		}

		// An out-of-range index gets an empty menu.
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem != null) {
			String title = audioItem.title;
			menu.setHeaderTitle(title);
			menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a device with a phone radio.
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, trackIndex, 0,
					R.string.audio_context_menu_share);
		}
		// A downloadable track offers what its cache state allows: cancel while it downloads,
		// the player's controls while it is the current track, else play/delete or download.
		AudioItem cacheTrack = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
			// Without the cache service an empty cache item is used, which leads to the download
			// entries.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
			// True only when the service plays this list and this row is its current index.
			boolean current = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex);
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(MENU_GROUP_DOWNLOAD_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
				if (audioService.isPaused()) {
					menu.add(MENU_GROUP_PLAY_LATER, trackIndex, 0, R.string.audio_context_menu_resume);
				} else {
					menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
				menu.add(MENU_GROUP_RESET_PLAYTIME, trackIndex, 0, R.string.audio_context_menu_rewind);
			} else if (cacheItem.cached) {
				menu.add(MENU_GROUP_PLAY_NOW, trackIndex, 0, R.string.audio_context_menu_play);
				menu.add(MENU_GROUP_DELETE_FILE, trackIndex, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD_ENQUEUE, trackIndex, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getString(R.string.Audio275087_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275087");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// -1 means the item was not built by onCreateItemContextMenu and goes to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int menuGroup = menuItem.getGroupId();
		switch (menuGroup) {
		// The three sound entries first need permission to write system settings, then storage
		// permission inside requestRingtoneSet.
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(REQUEST_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(REQUEST_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(REQUEST_SET_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				int errorTextResource = 0;

				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						// When no share text can be built, the station title from MenuActionHelper
						// is used.
						String nowPlayingText = getNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									MenuActionHelper.getTitle(this,
											stationId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						errorTextResource = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorTextResource = R.string.error_no_playlist;
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				} else {
					Toast.makeText(this, errorTextResource, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				// The download-and-play entry only applies to downloadable items that are not live
				// streams.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator so a new one
					// does not overwrite an earlier one with the same intent.
					int requestCode = IdGenerator.next();

					Playlist deferredPlaylist = this.playlist;
					String deferredTitle = audioItem.title;

					// The PLAY intent is wrapped in a PendingIntent for the cache service to fire
					// once the download is done; it carries the track index, playlist id, manager
					// prefix, title, and a PendingIntent for loading the playlist file.
					Intent deferredIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null,
							this, AudioService.class);
					deferredIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
					deferredIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

					if (deferredPlaylist != null) {
						deferredIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
								deferredPlaylist.id);
					}
					deferredIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
							Audio275087_PlaylistManager.getActionPrefix());

					if (deferredTitle != null && !deferredTitle.isEmpty()) {
						deferredIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", deferredTitle);
					}

					Intent loadIntent = Audio275087_PlaylistManager.createLoadIntent(this,
							"Audio275087_playlist.json");
					PendingIntent loadPending = PendingIntent.getService(this,
							IdGenerator.next(),
							loadIntent, 0);
					deferredIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
							loadPending);

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
							deferredIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service starts the download directly; otherwise the
						// DOWNLOAD action with AUTOPLAY true starts the service with the same
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri,
								false, true, pendingIntent);
						} else {
							Intent autoPlayIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
									audioItem.uri);
							autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
							autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(autoPlayIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						// Without a PendingIntent nothing is started, and the analytics call below
						// is skipped.
						return true;
					}

					getEventName();
					getString(R.string.Audio275087_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio275087");
				}
			}
			break;
		// Enqueues the download without autoplay and without a PendingIntent.
		case MENU_GROUP_DOWNLOAD_ENQUEUE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					} else {
						Intent autoPlayIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
								audioItem.uri);
						autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
						startService(autoPlayIntent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case MENU_GROUP_DOWNLOAD_CANCEL:
			if (this.playlist != null && audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					String uri = audioItem.uri;
					audioCacheService.cancelDownload(uri);
				}
			}
			break;
		// Both play entries simply play the row.
		case MENU_GROUP_PLAY_NOW:
		case MENU_GROUP_PLAY_LATER:
			// Play audio item
			playTrack(trackIndex);

			getEventName();
			getString(R.string.Audio275087_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio275087");
			break;
		// Pause and stop act only on the service's current track of this list; other rows are
		// ignored.
		case MENU_GROUP_PAUSE:
			if (audioService != null) {
				boolean isCurrentTrack = false;
				if (this.playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						isCurrentTrack = true;
					}
				}

				if (isCurrentTrack) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null) {
				boolean isCurrentTrack = false;
				if (this.playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						isCurrentTrack = true;
					}
				}

				if (isCurrentTrack) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case MENU_GROUP_RESET_PLAYTIME:
			if (audioService != null && this.playlist != null) {
				boolean cacheItemChange = false;

				// The current track is rewound and its stored progress zeroed; for any other row
				// only the stored progress is reset.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
					}
					cacheItemChange = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
					cacheItemChange = true;
				}

				if (cacheItemChange) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// A bound service deletes directly; otherwise the DELETE action is started.
		case MENU_GROUP_DELETE_FILE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					String uri = audioItem.uri;
					if (audioCacheService != null) {
						audioCacheService.deleteFile(uri);
					} else {
						Intent deleteAction = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteAction.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
								audioItem.uri);
						startService(deleteAction);
					}
				}
			}
			break;
		case MENU_GROUP_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Only the progress dialog is shown here; onPrepareDialog for
					// DIALOG_GET_TRACK_INFO starts the fetch for this item.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 system settings can be written without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean isPhoneDevice() {
		boolean phoneDevice = true;
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as a phone.
		if (telephonyManager != null) {
			phoneDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phoneDevice;
	}

	/**
	 * Remembers the request, asks for confirmation, and on OK opens the system screen for this
	 * package with request code 50; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Remembers the request, then sets the sound at once when storage permission is granted;
	 * otherwise it asks, showing a rationale dialog first if Android recommends one.
	 */
	private void requestRingtoneSet(final int requestCode, final int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(Audio275087.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio275087.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read when the button is tapped, and
								// onRequestPermissionsResult maps it back to a ringtone type.
								ActivityCompat.requestPermissions(Audio275087.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio275087.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			// With permission already granted the request completes here and the pending values
			// are cleared.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks storage, the list, the item, live streams and the phone requirement for ringtones in
	 * that order, each with its own toast, before starting SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(index)
					? playlist.getItem(index) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs a phone; notification and alarm sounds are allowed
				// on any device.
				if (!isPhoneDevice() && type == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent startIntent = new Intent(this, SetRingtoneService.class);
				startIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				startIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				startIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(startIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Selects the row in the local list and, when the adapter has that item and the service is
	 * known, hands the list to the service and starts playback of that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the view makes refreshPlayerUi rewrite the title for the new track.
			trackTitleView = null;
			// While not bound, the play intent is also used to bind; onServiceConnected then
			// refreshes the UI, so the refresh here is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Rebuilds the bar, times, title and buttons from the service; when the service is not on this
	 * list everything resets to the idle state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when its view has not been found yet or it shows
					// nothing or no_track, so an error message already in the title stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						String progressTime = TimeFormatter.format(position);
						seekBar.setProgress(position);
						setCurrentTime(progressTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					String totalTimeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTime(totalTimeText);
					// Progress polling starts only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the service's own updates through setProgress are
						// ignored here.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			// Stops blinking only once the view exists, and leaves the time visible since a blink
			// may have hidden it.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// The text is recorded even when the title view cannot be found.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			// Replaces the refresh icon with a progress view; without the menu item the request is
			// kept for onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Start the progress once the refresh action exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.SAVE", null,
				this, Audio275087_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275087_playlist.json");
		// The list must be in the manager's static slot before the service starts, because SAVE
		// carries only the file name.
		Audio275087_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows or removes the share item and keeps the refresh item only when a refresh is possible,
	 * starting any deferred spinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Remove the share item if sharing is disabled
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Found here so startRefreshProgress and stopRefreshProgress can swap its action view
			// later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Let the common method do the rest
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode in the shuffle mode button
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem shuffleSubModeItem = subMenu.findItem(id);
				if (shuffleSubModeItem != null) {
					shuffleSubModeItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode in the repeat mode button
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatSubModeItem = subMenu.findItem(id);
				if (repeatSubModeItem != null) {
					repeatSubModeItem.setChecked(true);
				}
			}
		}

		// Let the normal activity do the rest
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true; all others, and the shuffle entries, also go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response;
		Intent intent;
		String text = null;

		switch (item.getItemId()) {
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			response = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the new list arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio275087_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio275087");

			Analytics.trackEvent("Audio", "Refresh", null);
			response = true;
			break;
		case R.id.share:
			String nowPlayingText = "";
			// A prepared service gives its now-playing text plus the uri of a remote item;
			// otherwise the list's current item is described by getNowPlayingText.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						MenuActionHelper.getTitle(this, stationId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			response = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			response = true;
			break;
		// The shuffle entries return false after switching, so the superclass also sees the item.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
			response = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
			response = false;
			break;
		// Repeat entries need a list; without one the item falls through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, text);
				response = true;
			} else {
				response = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
				response = true;
			} else {
				response = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
				response = true;
			} else {
				response = false;
			}
			break;
		default:
			response = false;
			break;
		}

		if (response) {
			return response;
		} else {
			if (super.onOptionsItemSelected(item)) {
				response = true;
			} else {
				response = false;
			}
		}

		return response;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, and refreshList restores it later.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * DIALOG_SHOW_TRACK_INFO fills the info view; DIALOG_GET_TRACK_INFO starts the matching
	 * metadata task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			// Each optional section shows its heading, divider and text only when its text is
			// non-empty.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Fill in the text as required
					TextView text;
					View divider;
					View heading;

					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so scrolling happens after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO: {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams fetch server metadata unless their uri was last marked bad, in
				// which case only the item's own fields are shown.
				if (audioItem.type.isLiveStream()) {
					// Live streams get their info from the server's 7.html page
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						// Both the done and error callbacks end in showTrackInfo, so the progress
						// dialog is always replaced by the info dialog.
						MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
							@Override
							public void progress(TrackMetadata trackMetadata) {
							}

							@Override
							public void canceled() {
							}

							@Override
							public void error(String errorMessage) {
								onMetadataFetched(null);
							}

							@Override
							public void done(TrackMetadata2 metadata, String source) {
								// An unreadable or empty status page marks the stream as bad.
								if (metadata == TrackMetadata2.empty()) {
									// The source is recorded, and the next request for a matching
									// uri skips the fetch.
									lastBad7Html = source;
								}
								onMetadataFetched(metadata);
							}


							private void onMetadataFetched(TrackMetadata2 metadata) {
								showTrackInfo(audioItem, metadata);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
						break;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					break;
				}

				trackInfoItem = audioItem;
				// For files only the progress callback fills the dialog; done and canceled do
				// nothing, and an error closes the progress dialog with a toast.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void done(TrackMetadata2 metadata, String source) {
					}

					@Override
					public void canceled() {
					}

					@Override
					public void error(String errorMessage) {
						trackInfoTask = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
						Toast.makeText(Audio275087.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}

					@Override
					public void progress(TrackMetadata trackMetadata) {
						if (trackMetadata == null) {
							trackMetadata = new TrackMetadata();
						}
						// A null title makes the dialog fall back to the item's own title.
						onTrackInfoLoaded(null, trackMetadata.album, trackMetadata.artist, trackMetadata.year);
					}


					private void onTrackInfoLoaded(final String title, final String album,
							final String artist, final String year) {
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
						// missing folder leaves the uri alone.
						String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still opens with the title and
						// description.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Show what is known about the track without its metadata
									removeDialog(DIALOG_GET_TRACK_INFO);
									trackInfoTitle = audioItem.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
						}
					}
					break;
				}

				// Items that are neither streams nor assets are read by LocalTrackInfoTask from
				// their uri.
				LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
				trackInfoTask = localTask;
				localTask.execute(new String[] { audioItem.uri });
			} else {
				// With no item the progress dialog is removed and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Audio275087.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		default:
			break;
		}
	}

	private boolean isNewHtml(String uri) {
		// False for a null uri or one equal to the last recorded bad value.
		return uri != null && !uri.equals(lastBad7Html);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Each new dialog inflates its own view, and the field points at the latest one for
			// onPrepareDialog.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag, so a later recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// The user pressed the [BACK] button or touched outside the dialog
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops the running task and clears its item, so
					// onSaveInstanceState does not save it as pending.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		// The running task is cancelled and the service reference dropped before the superclass
		// finishes destroying the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// On a grant, the pending row is set as the matching sound; any result, including codes
		// passed to the superclass, clears the pending values.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
			}
			break;
		default: // other permissions result not handled by this activity
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// 50 is the code used to open the system write-settings screen in
		// requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the permission now granted, the remembered request runs again and continues
				// to the storage check.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestRingtoneSet(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RINGTONE_TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RINGTONE_TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three ringtone type constants are accepted.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void applyThemeColors(int color) {
		// -1 takes the text color of the resolved toolbar theme; if none resolves, the previous
		// active color stays.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(
						this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}

		// The inactive color is derived from the active one through the toolbar theme, or equals
		// it when no theme resolves.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme),
					activeColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start inactive here; their update methods tint them active when a
		// mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}
	}

	/**
	 * Puts a fresh list built without resources into the manager's static slot, then passes the
	 * resource array ids so the manager service fills it; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Start a service to expand the playlist
		Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio275087_PlaylistManager.class);

		// Create the track playlist and add tracks
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = String.format("%s/playlist_759186_712412_275087", "Audio275087");
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();
		Audio275087_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275087_track_files);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275087_track_titles);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275087_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275087_track_types);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275087_playlist.json");
		// The manager saves the expanded list, which is why the PLAYLIST_EXPANDED handler does not
		// save it.
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner stops when PLAYLIST_EXPANDED or an expanding error arrives, or in onStop.
		startRefreshProgress();
	}
}
