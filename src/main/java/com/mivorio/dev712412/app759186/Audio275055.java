/*
 * Shows one fixed list of audio tracks with a player bar and context actions, and works through
 * two bound services: AudioService plays the tracks and AudioCacheService downloads and tracks
 * cached files. onCreate either builds the playlist from resource arrays or asks
 * Audio278055_PlaylistManager to load or expand it. onStart binds both services and registers
 * local broadcast receivers, and onStop saves, unbinds and unregisters them again. The playlist
 * field, the service references and the player views are shared state: service connections,
 * receivers and CacheSyncTask change them as events arrive, and each change is reflected in the
 * list adapter. Ring sound actions pass through write-settings and storage permission steps before
 * SetRingtoneService is started, and track info is fetched asynchronously before it is shown in a
 * dialog.
 */
package com.mivorio.dev712412.app759186;

import android.support.v4.view.MenuItemCompat;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for the player buttons and as both row callbacks of the
 * AudioListAdapter that refreshList builds, which passes this activity for each of them.
 */
public class Audio275055 extends MivorioActivity implements
		View.OnClickListener, AudioListAdapter.ContextMenuListener,
		AudioListAdapter.ItemClickListener {
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them. DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts the fetch, and
	 * DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ring sound request.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	// Activity states
	int selectedTrack = -1;
	private int backgroundColor;
	private String statusText;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row position of a ring sound request
	 * that waits for a permission. Both are -1 when nothing waits, and every result or cancel path
	 * resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	// Connect to AudioService
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Reused by showToast, so a new shuffle or repeat message replaces the visible text instead of
	 * queueing another toast behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as this value and are replaced in applyThemeColors: accentColor tints the
	 * active controls and iconColor tints the shuffle and repeat indicators while they are off.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	private TextView trackTitleView;
	/**
	 * serviceBound turns true when the connection arrives, while bindRequested turns true as soon
	 * as bindService is called. onStart binds only while both are false, and onStop unbinds if
	 * either is set, so a bind that is still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	// Connect to AudioCacheService
	private AudioCacheService cacheService;
	/**
	 * Set from the result of bindService in onStart and again when the connection arrives; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Playlist playlist;
	private ServiceHelper serviceHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped on each blinker tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler() binds to the looper of the thread that creates the activity, which is the main
	 * thread, so dialog work posted from the fetch callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * It is used once by refreshList or by onServiceConnected, whichever first has both a playlist
	 * and a service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private static boolean firstRun = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean paused;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner then. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu. onCreate sets it only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The showingTrackInfo flag and the trackInfo strings below are what onPrepareDialog writes
	 * into the info dialog. onSaveInstanceState stores them and onCreate restores them, so a
	 * recreated activity shows the same content again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
	 * read by onPrepareDialog to start the fetch, and cleared when a result arrives or the fetch
	 * is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status page came back empty or bad; isNewBadHtml uses it to
	 * skip another fetch of the same uri. Because the field is volatile, a write made on one
	 * thread is visible to reads on any other thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager's load or expand flow instead of being built
	 * directly. onStop uses it to decide on saving and onRestart uses it to decide on reloading.
	 */
	private boolean playlistExpandable;
	private boolean playlistPending;
	/**
	 * Static, so every instance of this activity shares one AdGate.
	 */
	private static AdGate adHelper = new AdGate();
	/**
	 * At most one sync is kept at a time, because syncCache cancels the previous task before it
	 * starts the next one.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Builds the share text. For example, title "Song", album "Album", artist "Band" and year
	 * "1999" give "Song (Album, Band, 1999)". Only artist and year give "Song (Band, 1999)". A
	 * remote item appends its uri after a space. An item without a title uses its uri alone, and a
	 * null item yields an empty text, so callers can fall back.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesised part is built only when at least one of album, artist or year
				// is non-empty; a bare title such as "Song" stays as it is.
				if (haveAlbum || haveArtist || haveYear) {
					String newTitle = title + " (";
					if (haveAlbum) {
						newTitle += album;
						if (haveArtist) {
							newTitle += ", " + artist;
						}
						if (haveYear) {
							newTitle += ", " + year;
						}
					} else if (haveArtist) {
						newTitle += artist;
						if (haveYear) {
							newTitle += ", " + year;
						}

					} else if (haveYear) {
						newTitle += year;
					}
					newTitle += ")";
					title = newTitle;
				}
				if (item.isLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		// A composed text is wrapped in the listening_to string resource, while an empty result is
		// returned unwrapped so that a caller can test its length and fall back.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	/**
	 * Handles Audio275055_PlaylistManager broadcasts. A loaded or expanded playlist replaces the
	 * field and is pushed to the service, the list and the cache; a missing saved copy triggers an
	 * expansion; and an expand error only removes the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist: it is true when the service has no playlist or holds the same
				// list as before.
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences and are forced onto the loaded playlist, so the
				// user's last choice wins over the modes stored in the file.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio275055_PlaylistManager
						.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The list is attached first, so the service's current track index is carried
					// into the new playlist before the rows are drawn and the cache is synced
					// against them.
					attachPlaylistToService(playlist);
					refreshList();
					syncCache();
					// Update shuffle and repeat mode indicators in player UI
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The playlist is saved back only after a load; an expansion asks the manager
					// to save through SAVE_AFTER_EXPANDING in expandPlaylist.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService
								.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateUi();
					// When this list's track is paused, the time display starts blinking again, as
					// it does for a Paused state broadcast.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}
			} else if ("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved copy was loaded, the playlist is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio275055_PlaylistManager
						.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					syncCache();
					// Update shuffle and repeat mode indicators in player UI
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThisPlaylist) {
						audioService
								.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stops the spinner that expandPlaylist started, whether or not a new playlist
				// came back.
				hideRefreshProgress();
			} else if ("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException when the status name matches no
					// constant; a missing status extra is ignored.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					// Load and save errors cause no change here. Only an expand error must remove
					// the spinner that is waiting for PLAYLIST_EXPANDED.
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * when the service is already playing the same list of tracks.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// This compares the service's list with the activity's current field, not with
				// newPlaylist. When the service already holds that same object, the index matching
				// is skipped and only the player state is copied.
				if (!oldPlaylist.equals(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// When the service is playing a different list, the method returns before
						// setPlaylist, so the service keeps its own playlist.
						return;
					}
					// Playing the same list of tracks as before, set the
					// playlist's current track.
					int currentTrackIndex = oldPlaylist.getCurrentIndex();
					// The old current index is trusted only while the new list's item at it is the
					// track the service reports. Otherwise the service's current item is looked up
					// in the new list, first by item and then by uri. It ends as -1 when nothing is
					// current or nothing matches.
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(newPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// For example, if the service played index 3 and that track now sits at index
					// 5 of the new list, indexOf gives 5 and the new list is set to 5. A -1 leaves
					// the new list's own index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new playlist takes the service's playback state, so the playerState that
				// savePositionState stores matches what is playing.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, held the same object, or held the same
			// list of tracks; in each of these cases the service takes the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	// Player UI handlers and updaters
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is passed to the bar, which ProgressBar clamps to its
					// minimum, and the time text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
	 * error that carries a message is shown: a failed download's message comes in FILE.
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
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275055.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder carries a reference to the service, and the result of serviceRef.get() is
		// checked for null before any use below.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// updateUi runs first, so the bar shows the service's state before the playlist
			// decisions below.
			updateUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// There are three cases. A service with no playlist or an empty one gets this playlist
			// without autoplay. A service already holding the same list becomes the source: the
			// activity adopts the service's object, so both share one current index and state. A
			// service playing another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// The autoplay track starts only when the service is stopped, or paused on a
				// different list, so a track that is playing is not interrupted. The index is then
				// cleared so that refreshList does not start it again.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistPending = false;
				} else if (playlistPending) {
					playTrack(0);
					playlistPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process goes away. Only the flag is cleared here, and
			// onStop still unbinds while bindRequested remains set.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The service gets its working file and then loadAndMerge with this activity's cache
			// file before the first syncCache, so the first sync sees those entries.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio275055_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Runs off the main thread over the playlist, cache and service that the activity holds when
	 * it starts. It brings cache states in line with files on disk and with playback, and returns
	 * whether any entry changed. The activity field must be set before execute, which syncCache
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio275055 activity;

		@Override
		protected Object doInBackground(final Object... args) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.cacheService;
			final AudioService audioService = activity.audioService;
			if (playlist != null && cache != null) {
				// Connectivity is read once per run. Queued downloads are enqueued again only
				// while the device is online.
				boolean connected = NetworkState.isOnline();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(
							audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one, so every row of this list counts as stopped.
					AudioItem currentItem = isPlaying ? audioService
							.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// isCancelled is checked on each item, so a newer sync that cancels this one
					// ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							boolean isTrackStopped = !item.isSameAs(currentItem);

							if (cache.hasEntry(itemId)) {
								CacheItem cacheItem = cache
										.getCacheItem(itemId);
								if (cacheItem.cached) {
									// A cached file counts only while the named file exists.
									boolean cacheAvailable = cache != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists();
									if (!cacheAvailable) {
										cache.setItemFlag(
												itemId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheAvailable = cache != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists();
									if (cacheAvailable) {
										cache.setItemFlag(
												itemId, true);
									} else {
										cache
												.setItemStatus(itemId,
														CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are enqueued again while online; this is not
								// counted as a change. Live streams and items that cannot be
								// downloaded are skipped.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type
													.isLiveStream()) {
										cache
												.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || isTrackStopped)) {
									cache.setItemStatus(itemId,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the list being played gets STREAMING or PLAYING
							// depending on the service's isStreaming, or PAUSED. This applies even
							// when the item had no cache entry before.
							if (isPlaying && !isTrackStopped) {
								if (audioService
										.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setItemStatus(
												itemId, CacheItem.CacheState.STREAMING);
									} else {
										cache.setItemStatus(
												itemId, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService
										.isPaused()) {
									cache.setItemStatus(itemId,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected service only the file checks run, and play states are
					// left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							if (cache.hasEntry(itemId)) {
								CacheItem cacheItem = cache
										.getCacheItem(itemId);
								if (cacheItem.cached) {
									boolean cacheAvailable = cache != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists();
									if (!cacheAvailable) {
										cache.setItemFlag(
												itemId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheAvailable = cache != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists();
									if (cacheAvailable) {
										cache.setItemFlag(
												itemId, true);
									} else {
										cache
												.setItemStatus(itemId,
														CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task's result is dropped, and rows are redrawn only when some entry
			// changed.
			if (!isCancelled() && changed
					&& activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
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
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			// cancel(true) lets AsyncTask interrupt the background thread; the loop in
			// doInBackground also stops at its next isCancelled check.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	@Override
	protected final void applyThemeColors(int color, int toolbarColor) {
		// A color equal to 0xffffffff leaves the control bar's background unchanged; any other
		// color paints the bar.
		if (color != 0xffffffff) {
			backgroundColor = color;
			LinearLayout bar = findViewById(R.id.music_controls);
			{
				if (bar != null) {
					bar.setBackgroundColor(backgroundColor);
				}
			}
		}
		// The single-argument overload treats -1 as "use the toolbar theme's text color". Note
		// that 0xffffffff equals -1 as an int, so onCreate's call with that value takes the theme
		// branch.
		applyThemeColors(toolbarColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id for the action and its item id for the row position, and
		// onContextItemSelected reads both back. For example, "set as ringtone" on row 4 is added
		// as group 1, id 4.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// A null item gets the generic header and no track info entry, but the ring,
					// notification, alarm and share entries are still added for its position.
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// A ringtone entry needs a phone radio, which canSetRingtone checks.
				if (ringtoneEnabled && canSetRingtone()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// A downloadable track offers what its cache state allows: cancel while it downloads,
				// the player's controls while it is the current track, else play/delete or download.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Without the cache service an empty CacheItem is used, so the row offers
					// "download and play" and "download".
					CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
					// A row counts as current only when the service plays this list and the row is
					// that list's current index.
					boolean current = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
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
		}
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 means the item does not come from the row menu, so
		// the base class handles it.
		final int position = item.getItemId();
		if (position != -1) {
			int action = item.getGroupId();
			switch (action) {
			case 1: // Set ringtone
				if (ringtoneEnabled) {
					// On Android M and later, writing a ring sound needs the user's write-settings
					// grant. Without it the request is parked and the system screen is offered,
					// and onActivityResult continues from there.
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2: // Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return  true;
				}
				break;
			case 3: // Set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4: // Share audio item
				if (shareEnabled) {
					Intent intent = null;
					String msg = null;
					int errorMsg = 0;
					if (playlist != null) {
						AudioItem mediaItem = playlist
								.getItem(position);
						if (mediaItem != null) {
							// An empty share text falls back to the title that MenuActionHelper
							// gives for selectedTrack.
							msg = getNowPlayingText(mediaItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedTrack));
							}
							intent = new Intent(Intent.ACTION_SEND);
						} else {
							errorMsg = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMsg = R.string.error_no_playlist;
					}
					if (intent != null) {
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
						startActivity(intent);
						return true;
					}
                    // Reached with an error message when the playlist or the row's item is
                    // missing.
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG) .show();
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						mediaItem.type.isLiveStream();
						// The item is parked before showDialog, because onPrepareDialog for
						// DIALOG_GET_TRACK_INFO reads pendingItem to start the fetch.
						pendingItem = mediaItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
							// The play and load PendingIntents get separate request codes from
							// IdGenerator. PendingIntents with the same request code and equal
							// intents (extras are not compared) are shared, so distinct codes keep
							// each one from replacing another.
							int requestCode = IdGenerator.next();
							PendingIntent playIntent = null;
							Playlist playlistForIntent = playlist;
							String desiredTitle = mediaItem.title;
							// This play intent goes to the cache service with the download request
							// as its autoplay intent, so playback starts from the service side and
							// not from this screen.
							Intent audioServiceIntent = new Intent(
									"com.mivorio.dev712412.app759186.audio.action.PLAY", null, this,
									AudioService.class);
							audioServiceIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
									position);
							audioServiceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
									0);
							if (playlistForIntent != null) {
								audioServiceIntent.putExtra(
										"com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
										playlistForIntent.id);
							}
							audioServiceIntent
									.putExtra(
											"com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
											Audio275055_PlaylistManager
													.getActionPrefix());
							if (desiredTitle != null && !desiredTitle.isEmpty()) {
								audioServiceIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE",
										desiredTitle);
							}
							// The wrapped load intent lets the audio service ask the playlist
							// manager to load the saved playlist file itself.
							Intent loadPlaylistIntent = Audio275055_PlaylistManager
									.createLoadIntent(
											this,
											"Audio275055_playlist.json");
							audioServiceIntent
									.putExtra(
											"com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
													this,
													IdGenerator.next(),
													loadPlaylistIntent,
													0));
							playIntent = PendingIntent.getService(
									this, requestCode, audioServiceIntent, 0);
							if (playIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same uri and autoplay data starts the service.
								if (cacheService != null) {
									cacheService.startDownload(
											mediaItem.uri, false, true,
											playIntent);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev712412.app759186.extra.FROM_URI",
											mediaItem.uri);
									intent.putExtra(
											"com.mivorio.dev712412.app759186.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
											playIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getString(R.string.Audio275055_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio275055");
								return true;
							} else {
								Toast
										.makeText(
												this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(mediaItem.uri);
								return true;
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev712412.app759186.extra.FROM_URI",
										mediaItem.uri);
								intent.putExtra(
										"com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				// Download returns true even when nothing was started, for example when the item
				// is a live stream.
				return true;
			case 13: // Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						cacheService.cancelDownload(mediaItem.uri);
						return true;
					}
				}
				return true;
			case 14: // Play
			// Resume takes the same path as play: playTrack sends the play action for that
			// position.
			case 15: // Play
				playTrack(position);
				getAnalyticsEventName();
				getString(R.string.Audio275055_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275055");
				return true;
			case 16: // Pause
				// Pause, stop and the rewind case below act only on the row that is the current
				// track of the list the service plays; for other rows they do nothing but return
				// true.
				if (audioService != null && playlist != null) {
					boolean isPlayingItem = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPlayingItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean isPlayingItem = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPlayingItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 18: // Cancel
				if (audioService != null && playlist != null) {
					boolean isPlayingItem = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean changed = false;
					// For the current track the service seeks to 0 and the stored progress is
					// reset. For any other row only the stored progress in the cache is reset.
					if (isPlayingItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist
									.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(
								position), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19: // Delete
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(mediaItem.uri);
							return true;
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev712412.app759186.extra.FROM_URI",
									mediaItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			} 
			// Cases that break out of the switch without returning still count as handled here.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Handles clicks on the player controls.
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// The Play button hands this activity's playlist to the service and plays its current
		// index, or 0 without a playlist. Prev and next move the service when it plays this list;
		// otherwise they only move the playlist's current index and redraw the rows, without
		// playing.
		if (v != null) {
			int id = v.getId();
			Intent intent = null;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getAnalyticsEventName();
					getString(R.string.Audio275055_activity_title);
					Analytics.trackEvent("Audio", "Play","Audio275055");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent  = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG) .show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent  = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG) .show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF. Each change is persisted and announced with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns true for a non-null uri that differs from the last bad one, and false for null. For
	 * example, if lastBadHtml holds uri A, asking for A returns false and the info is shown with
	 * empty metadata without another fetch.
	 */
	private boolean isNewBadHtml(String currentBadHtml) {
		if (currentBadHtml != null
				&& !currentBadHtml.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's list, so playback
			// started from another list does not change this player bar.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
						0);
				// valueOf throws when the STATE extra is missing (NullPointerException) or names
				// no constant (IllegalArgumentException).
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startTitleBlink();
					// On stop the title is cleared, unless it already shows the no_track text,
					// which is kept.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateUi();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
				// While paused, the time display blinks until a later state calls startTitleBlink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so that per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, any other text is
				// blanked unless the title already shows no_track, which matches the Stopped rule
				// above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Sets the manager's current playlist to a header carrying this list's id, modes and owner,
	 * then asks the manager to expand it from four resource arrays and save the result. The answer
	 * arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and both remove the
	 * spinner that is shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio275055_PlaylistManager.class);
		Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(
				this);
		// Uses the same id as the playlist that onCreate builds directly when the list is not
		// expandable.
		pl.id = "Audio275055/playlist_759186_712412_275055";
		pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pl.shuffleMode = getShuffleMode();
		pl.repeatMode = getRepeatMode();
		pl.ownerClass = getClass().getName();
		// The static current playlist is set before the EXPAND intent is sent.
		Audio275055_PlaylistManager.setCurrentPlaylist(pl.build());
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275055_track_files);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275055_track_titles);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275055_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275055_track_types);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275055_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created on the first call, with this activity as both row listeners;
		// later calls only swap in the current playlist. In this class only refreshList sets the
		// adapter, which makes the cast below hold.
		if (adapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio275055));
		} else {
			final AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		// Restore playlist position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int scrollIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
		// The same one-shot autoplay rule as in onServiceConnected: start only when the service is
		// stopped or paused on another list, then clear the request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playlistPending = false;
			} else if (playlistPending) {
				boolean isPlaylistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
				playlistPending = false;
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getString(R.string.Audio275055_activity_title);
		Analytics.trackEvent("Audio", "Play","Audio275055");
	}

	@Override
	protected final String getActivityTitle() {
        return getString(R.string.Audio275055_activity_title);
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE names that setRepeatMode and setShuffleMode write.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		// The stored preference wins, and OFF is the default when nothing is stored. The playlist
		// and service fallbacks run only when getPrefs returns null. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		// Follows the same rules as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as
		// the default.
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// On return from the system write-settings screen, a parked request continues to the
		// storage permission step if the grant was given, and is dropped otherwise.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void savePositionState() {
		int listIndex = 0;
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible, which gives
			// -1. commit writes synchronously, so the values are on disk before onPause returns.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set first, so the playlist handed to the service already points
			// at this row.
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((AudioListAdapter) adapter).getItem(position);
		}
		// Nothing is sent while the service is not connected or the adapter has no item at the
		// position.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateUi's check at the title condition true,
			// so the title is refreshed from the service's now playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binds with the same play intent when the connection is not up yet;
				// serviceConnection then runs updateUi.
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateUi();
			}
		}
	}

	/** The finished request is dropped before its result is shown. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** New info starts at the top of the dialog. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The previous track's info dialog goes, so showDialog builds it for this track. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Hands a stream's status page to TrackInfoLoadListener. A bad or empty page, which the
	 * listener keeps as bad, shows the item alone; a failed connection shows the error toast.
	 */
	final class StreamInfoResult implements MetadataFetchTask.ResultListener {
		final AudioItem item;
		final TrackInfoLoadListener result;

		StreamInfoResult(AudioItem item) {
			this.item = item;
			result = new TrackInfoLoadListener(Audio275055.this, item);
		}

		@Override
		public void onResult(TrackMetadata2 metadata) {
			result.onResult(metadata);
		}

		@Override
		public void onError(String url, int code) {
			// The listener records an empty or bad page's url first, so isNewBadHtml skips that
			// stream next time.
			result.onError(url, code);
			if (code == MetadataFetchTask.ERROR_CONNECTION) {
				trackInfoTask = null;
				// The fetch state is cleared here because the connection error path does not go
				// through showTrackInfo, which would otherwise clear it.
				pendingItem = null;
				handler.post(new TrackInfoErrorTask(Audio275055.this));
			} else {
				showTrackInfo(item, TrackMetadata2.empty());
			}
		}
	}

	/**
	 * Hands the tags an asset or file task read to TrackInfoMetadataCallback.
	 */
	final class TrackTagsResult implements TrackInfoTask.Listener {
		final TrackInfoMetadataCallback tags;

		TrackTagsResult(AudioItem item) {
			tags = new TrackInfoMetadataCallback(Audio275055.this, item);
		}

		@Override
		public void progress(TrackMetadata metadata) {
			// Tags from the task go straight to the dialog callback, and an error passes null so
			// that only the title and description are shown.
			tags.onMetadata(metadata);
		}

		@Override
		public void done(TrackMetadata2 info, String source) {
		}

		@Override
		public void canceled() {
		}

		@Override
		public void error(String errorMessage) {
			tags.onMetadata(null);
		}
	}

	/**
	 * Clears the fetch state at once and builds the dialog content on the handler, so it can be
	 * called from task callbacks. Streams have no artist, album or year, so those sections stay
	 * hidden.
	 */
	void showTrackInfo(final AudioItem pendingItem, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String fLineSeparator = System.getProperty("line.separator");
						String stationName = metadata.getSongTitle();
						// With a song title, the item title and song title are separated by a
						// blank line; otherwise only the item title is shown.
						if (stationName.length() > 0) {
							trackInfoTitle = pendingItem.title + fLineSeparator
									+ fLineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = pendingItem.title;
						}
						// The status block has one line each for online or offline, current and
						// unique listeners, peak listeners, max listeners and bitrate, joined with
						// the platform line separator.
						trackInfoShoutcast = getString(
								metadata.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ fLineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ fLineSeparator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ fLineSeparator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ fLineSeparator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on isNewBadHtml for the item's uri, which is
					// false only when that uri was the last one recorded as bad.
					Analytics.trackEvent("Audio", "Show Track Info",
							isNewBadHtml(pendingItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Looks up the seek bar again on each call, because onStop clears the reference. When this
	 * list is playing, the bar is enabled, sized to the duration once prepared, and filled with
	 * the position and times, and the once-a-second updater starts if playing. Otherwise the whole
	 * bar resets to 0:00 and no_track.
	 */
	private void updateUi() {
		seekBar = findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no cached view or the title shows
					// no_track, so a text set by a NOW_PLAYING_TEXT_CHANGED broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set on each call. Only user moves seek, and only while this list
				// is playing, while the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService
										.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * The manager reads the static current playlist, so it is set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.SAVE", null,
				this, Audio275055_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275055_playlist.json");
		Audio275055_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void setTrackTitle(String status) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState stores it
		// and the no_track comparisons elsewhere still work.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Despite its name, this stops the blinker and leaves the time visible. It does nothing until
	 * currentTimeView has been looked up by a time text update.
	 */
	private void startTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time view on each tick while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group (1, 2 or 3) that checkStoragePermissionAndSet passed
		// in, and the row comes from pendingRequestArg. The parked request is cleared after every
		// result, including codes handled by the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

	private void applyThemeColors(int color) {
		int themeId;
		// -1 means the color is taken from the toolbar theme's text color. If that theme attribute
		// does not resolve, accentColor keeps its previous value.
		if (color == -1) {
			themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// iconColor is the theme's inactive variant of the accent when the toolbar theme resolves,
		// and equals the accent otherwise.
		iconColor = accentColor;
		themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId),
					accentColor);
		}
		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if (playlistExpandable && !Audio275055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds even when only a bind was requested, because a pending bind with
			// BIND_AUTO_CREATE still holds a connection that must be released.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Each receiver that onStart registered is unregistered and nulled, so the next onStart
		// registers a fresh one.
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so setTrackTitle and updateUi look them up again after the
		// next onStart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		// startTitleBlink stops the blinker and shows the time again.
		startTitleBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	} 
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share shows as an action with its icon when enabled and is removed otherwise. The
		// refresh item is kept only when needRefreshAction is set, and its reference is stored for
		// the spinner, which starts now if it was requested before the menu existed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu
					.findItem(R.id.share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled and the references are dropped before the base class
		// finishes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String msg = "";
			// With a prepared service, its now playing text is used unless it is no_track, with a
			// link item's uri appended. Otherwise the text is built from the playlist's current
			// item. Empty text falls back to the MenuActionHelper title.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isLink()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += playingItem.uri;
				}
			} else {
				// Not playing; build text manually for
				// current/last track
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = getNowPlayingText(playlist.getCurrentItem());
				} 
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedTrack));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices need a playlist; without one the item goes to the base class.
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList restores it when the
			// expanded list arrives.
			savePositionState();
			expandPlaylist();
			getAnalyticsEventName();
			getString(R.string.Audio275055_activity_title);
			Analytics.trackEvent("Audio", "Refresh","Audio275055");
			Analytics.trackEvent("Audio", "Refresh",null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		if (handled) {
            return true;
		}
		else {
            return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is about to show.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					item = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row, player state and current track, which refreshList reads back.
		savePositionState();
		paused = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, returning to the screen expands it again when the manager's
		// status is EXPANDED, or reloads it accepting a copy up to DateUtils.DAY_IN_MILLIS
		// (86,400,000 ms) old when the status is SAVED.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275055_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate. The scroll offset is read live from the dialog's
		// scroll view, so a rotation keeps the reading position.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio service with the START action only when it is neither bound nor
		// requested. The cache service is started and bound, each receiver is registered once on
		// the local broadcast manager from onCreate, and updateUi runs last with whatever is
		// connected so far.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// bindService returns false when the service cannot be bound, in which case cacheBound
			// stays false and onStop skips the unbind.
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
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
		// Update UI from service
		updateUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must exist before onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio275055_activity_title);
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The music controls layout is inflated from the stub before any button lookup, and
			// the stub is hidden if inflation gives no view.
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View musicControls = viewStub.inflate();
			if (musicControls == null) {
				viewStub
						.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			this.lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch that was running at save time counts as a track info request, which forces a
			// fresh playlist load below.
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				// The controls are inflated already, so the restored title appears at once.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

		} else {
			trackInfoRequested = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;
		// When the manager is already loading or expanding, no new request is sent. The expandable
		// flags are recomputed only on a fresh start, since a restore supplied them, and the
		// spinner shows while an expansion runs.
		if (!Audio275055_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275055_track_types,
                    R.array.Audio275055_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
				// Reload immediately while track info is shown, otherwise accept a day-old copy
				boolean revalidate = showingTrackInfo || trackInfoRequested;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				long maxAge = revalidate ? 0 : 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAge);
            } else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio275055/playlist_759186_712412_275055";
				Playlist.PlaylistExpander options = expander.withResources(this,
						R.array.Audio275055_track_files,
						R.array.Audio275055_track_titles,
						R.array.Audio275055_track_descriptions,
						R.array.Audio275055_track_types);
				options.expandMode = Playlist.ExpandMode.AUTOMATIC;
                options.shuffleMode = getShuffleMode();
                options.repeatMode = getRepeatMode();
				options.ownerClass = getClass().getName();
				playlist = options.build();
                refreshList();
            }
		} else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275055_track_types,
                    R.array.Audio275055_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio275055_PlaylistManager.isExpanding(this))  {
				showRefreshProgress();
			}
        }
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyThemeColors(0xffffffff);
	}
	
	private void requestPlaylistLoad(long maxAge) {
		// maxAge goes to the manager as MAX_AGE_MILLISECS, and the answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275055.PlaylistManager.action.LOAD",
				null,
				this, 
				Audio275055_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275055_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog reuses a dialog made here until removeDialog, which is why
		// prepareTrackInfoDialog removes the old one first. trackInfoView is kept for
		// onPrepareDialog and for the scroll offset saved in onSaveInstanceState.
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
			DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag, so a recreated activity does not reopen a
					// dialog that was closed.
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, defaultListener)
					.setOnCancelListener(cancelListener)
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			// Asynchronously get track info.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops a running fetch and drops its
							// item, so a late result is not shown.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});
			dialog = progressDialog;
			break;
		// Return super's dialog
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. Each section's heading, divider and text are shown only when
		// its string is non-empty, and the title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that scrollTo runs after the new text has been laid out;
							// before layout the offset could not be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch. Streams use MetadataFetchTask unless
			// the uri was the last bad one, assets use AssetInfoTask on an opened descriptor, and
			// other items use LocalTrackInfoTask on the uri. A null item posts the error toast.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new StreamInfoResult(item));
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					pendingItem = item;
					TrackTagsResult callback = new TrackTagsResult(item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String localPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// The playlist folder prefixes the asset path; for example folder
								// "audio" and uri "a.mp3" open "audio/a.mp3".
								localPath = folder + "/" + localPath;
							}
							// openFd throws IOException when the asset is missing, and the catch
							// then shows the info without tags through TrackInfoFallbackTask.
							AssetFileDescriptor asset = getAssets().openFd(localPath);
							assetTask.execute(new AssetFileDescriptor[] {asset});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask(this, item));
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[] {item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

    private boolean isPlayingThisPlaylist() {
        // Guards most service-dependent UI: true only when both references exist and the service
        // holds the same list as this activity.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private boolean canSetRingtone() {
		// A device without a phone radio (PHONE_TYPE_NONE) cannot take a ringtone, while a missing
		// TelephonyManager counts as allowed.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
		}
		return true;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M the write-settings grant is part of installation, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
		}
		return result;
	}

    private void checkStoragePermissionAndSet(final int audioType, final int position) {
        // Parks the request, then either sets the sound at once when storage writing is granted,
        // or asks for WRITE_EXTERNAL_STORAGE with the menu group as request code, explaining first
        // when the platform asks for a rationale. The answer comes in onRequestPermissionsResult.
        pendingRequestCode = audioType;
        pendingRequestArg = position;
        final int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked group is used as request code, so
                                // onRequestPermissionsResult maps it back to a ring sound type.
                                ActivityCompat.requestPermissions(Audio275055.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
            }
        } else {
            switch (audioType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void setRingtone(int position, int type) {
        // The checks run in order: external storage mounted, playlist present, valid item, not a
        // live stream, and a phone radio for the ringtone type. Each failure shows its own toast,
        // and on success SetRingtoneService receives the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem mediaItem = playlist.isValidIndex(position) ? playlist
                        .getItem(position) : null;
                if (mediaItem != null) {
                    if (!mediaItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio275055.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", mediaItem);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio275055.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(Audio275055.this, message,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio275055.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio275055.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Audio275055.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
		int typeId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}
		 
	private void requestWriteSettingsPermission(final int audioType, final int position) {
		// Parks the request and offers the system write-settings screen for this package. The
		// result comes back through onActivityResult with PERMISSIONS_REQUEST_WRITE_SETTINGS.
		pendingRequestCode =  audioType;
		pendingRequestArg = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
					startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);	// goes to onActivityResult
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// The mode applies to the activity's playlist and to the service's one. The service list
		// is shuffled only when its order differs from the activity list, so when both are the
		// same object, already shuffled above, it is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist oldPlaylist = null;
		if (audioService != null) {
			oldPlaylist = audioService.getPlaylist();
		}
		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !oldPlaylist.hasSameOrder(playlist) : true) {
					oldPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// The mode name is persisted under PLAYLIST_MODE, which getShuffleMode reads back. Options
		// menu calls pass null, so no toast is shown for them.
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = null;
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// The mode is applied to the service and the playlist, shown on the icon, and persisted
		// under REPEAT_MODE. A null message skips the toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = null;
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int tintColor = 0;
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE tints the icon with the accent color and SEQUENTIAL tints it with the
			// inactive color.
			switch (mode) {
			case SHUFFLE:
				tintColor = accentColor;
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				tintColor = iconColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int tintColor = 0;
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat
			// icon, tinted with the accent color and the inactive color respectively.
			switch (mode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				tintColor = accentColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tintColor = accentColor;
				break;
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				tintColor = iconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same listener serves OK and Cancel, and callers switch on the button id it receives.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible, and pause only while playing this activity's
		// list.
		boolean show = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showRefreshProgress() {
		boolean startLater;
		// Replaces the refresh item with a progress view. Without the item yet, the request is
		// remembered and onCreateOptionsMenu starts it.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/** Listens for the metadata to be loaded. */
	static final class TrackInfoLoadListener 
	implements MetadataFetchTask.ResultListener {

		final Audio275055 activity;
		final AudioItem item;


		TrackInfoLoadListener(Audio275055 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}


		@Override
		public final void onResult(TrackMetadata2 metadata) {
			activity.showTrackInfo(item, metadata);
		}


		/**
		 * Only empty or bad pages record the url in lastBadHtml; other error codes leave it
		 * unchanged.
		 */
		@Override
		public final void onError(final String url, final int errCode) {
			switch (errCode) {
			case MetadataFetchTask.ERROR_EMPTY_HTML:
			case MetadataFetchTask.ERROR_BAD_HTML:
				activity.lastBadHtml = url;
				break;
			}
		}
	}

	/** Assigns metadata to the track's info screen. */
	static final class TrackInfoMetadataCallback implements MetadataCallback {

		final Audio275055 activity;
		final AudioItem item;


		TrackInfoMetadataCallback(Audio275055 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}


		/**
		 * The progress dialog is removed and the fetch state cleared before the fields are filled.
		 * The old info dialog is removed so that showDialog builds a fresh one with the new
		 * content.
		 */
		@Override
		public final void onMetadata(TrackMetadata metadata) {
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			activity.clearTrackInfo();
			activity.trackInfoTitle = item.title;
			if (metadata != null) {
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/** Clears the track info and shows the track's info screen without metadata. */
	static final class TrackInfoFallbackTask implements Runnable {

		final Audio275055 activity;
		final AudioItem item;


		TrackInfoFallbackTask(Audio275055 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}


		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			activity.clearTrackInfo();
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", 
					"Error (AssetFileDescriptor)" );
		}
	}

	/** Shows a message of unsuccessful track metadata scan. */
	static final class TrackInfoErrorTask implements Runnable {

		final Audio275055 activity;


		TrackInfoErrorTask(Audio275055 activity) {
			this.activity = activity;		
		}


		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
		}
	}
}
