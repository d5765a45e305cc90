/*
 * Runs a screen that lists one playlist of audio tracks and controls its playback through a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers; onStop unbinds and unregisters them, so the service fields may be null
 * whenever the screen is stopped or not yet connected. The playlist is built from string-array
 * resources or, when expandable, loaded or expanded by Audio275063_PlaylistManager, whose
 * broadcasts hand the list back to be given to the service, shown through AudioListAdapter and
 * reconciled with the download cache by CacheRefreshTask. Row context menus lead to track info
 * dialogs, sharing, cache downloads and ringtone setting.
 */
package com.mivorio.dev712412.app759186;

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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev712412.app759186.AudioService.PlaybackState;
import com.mivorio.dev712412.app759186.CacheItem.CacheState;
import com.mivorio.dev712412.app759186.Playlist.RepeatMode;
import com.mivorio.dev712412.app759186.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the player buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows land in onItemClick and onCreateItemContextMenu below.
 */
public class Audio275063 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity, including one recreated after rotation, asks the
	 * same AdGate object.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Ids for the managed dialogs: showDialog builds each once through onCreateDialog, refills it
	 * in onPrepareDialog on every show, and removeDialog discards the instance so the next show
	 * builds it again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * These three values serve both as runtime-permission request codes and as the pending action
	 * stored in pendingPermissionType; each one leads to exactly one RingtoneManager type when
	 * setAsRingtone is finally called.
	 */
	private static final int RINGTONE_EXTERNAL_STORAGE_REQUEST_PERM = 1;
	private static final int NOTIFICATION_EXTERNAL_STORAGE_REQUEST_PERM = 2;
	private static final int ALARM_EXTERNAL_STORAGE_REQUEST_PERM = 3;
	/**
	 * Context menu group ids: each entry's group selects the action in onContextItemSelected,
	 * while its item id carries the playlist index of the row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE = 19;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				com.mivorio.dev712412.app759186.R.array.activity_000_classes);
	}

	/**
	 * Produces "audio_event" from the lower-cased type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		// The gate is asked with the key "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(com.mivorio.dev712412.app759186.R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		// Reloads the content ad in contentAdLayout after the superclass refresh; onCreate loads
		// the same slot once at startup.
		super.refreshAds();
		AdLoader.load(this, (LinearLayout) findViewById(com.mivorio.dev712412.app759186.R.id.contentAdLayout));
	}

	/**
	 * Last content color given to applyThemeColors; -1 never reaches it because that value means
	 * no change.
	 */
	private int controlsBackgroundColor;

	/**
	 * A contentColor of -1 leaves the controls background as it is; themeColor always goes on to
	 * applyThemeColor, where -1 means resolve the color from the toolbar theme instead.
	 */
	@Override
	protected final void applyThemeColors(int contentColor, int themeColor) {
		if (contentColor != -1) {
			controlsBackgroundColor = contentColor;
			LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev712412.app759186.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(com.mivorio.dev712412.app759186.R.string.Audio275063_activity_title);
	}

	/**
	 * Background pass that brings each playlist entry's cache flag and state back in line with the
	 * files on disk and the player. It returns Boolean.TRUE when any entry was changed, and only
	 * then does onPostExecute redraw the list. With an AudioService bound it also restarts queued
	 * downloads on Wi-Fi and corrects play states; without one it only reconciles flags with
	 * files.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Must be set before execute, as syncCache does; doInBackground reads the activity's
		 * playlist, services and file check through it.
		 */
		Audio275063 audio;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean updated = false;

			// Copied into locals once, so the activity clearing its fields during the run cannot
			// turn these references null midway through the loop.
			final AudioCacheService cacheService = audio.audioCacheService;
			final Playlist playlist = audio.playlist;
			final AudioService audioService = audio.audioService;
			if (playlist != null && cacheService != null) {
				// With storage unavailable no cached file counts as present, so every flagged
				// entry gets unflagged and every unflagged DOWNLOADED entry falls back to NONE.
				final boolean cacheReadable = NetworkState.isStorageAvailable();
				// Queued entries are re-enqueued only while this is true.
				final boolean downloadAllowed = NetworkState.isWifi();
				if (audioService != null) {
					// When the service holds another playlist, AudioItem.empty() is compared
					// against instead of a real item, and every PLAYING or STREAMING entry of this
					// list is set to STOPPED below.
					final boolean isPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentItem = isPlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					final int trackCount = playlist.size();
					// The cancelled check lets syncCache, which cancels a running task before
					// starting a new one, end this loop early; the flags written so far stay
					// written.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem current = playlist.getItem(i);
						if (current != null) {
							final String from = current.uri;
							final boolean isCurrent = current
									.isSameAs(currentItem);
							// Make sure the cache state is in sync with the
							// cache flag
							if (cacheService.hasEntry(from)) {
								final CacheItem cacheItem = cacheService
										.getCacheItem(from);
								// Example: an entry flagged cached whose file was deleted is
								// unflagged; an unflagged entry in state DOWNLOADED is flagged
								// when its file exists and reset to NONE when not. Either change
								// marks the list for a redraw.
								if (cacheItem.cached) {
									// If item is flagged, verify it is actually
									// downloaded
									if (!(cacheReadable && audio.isCachedFilePresent(cacheItem.filePath))) {
										cacheService
												.setItemFlag(from, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// If item is not flagged, make sure it is
									// not state DOWNLOADED
									if (cacheReadable && audio.isCachedFilePresent(cacheItem.filePath)) {
										cacheService
												.setItemFlag(from, true);
									} else {
										cacheService
												.setItemStatus(from, CacheState.NONE);
									}
									updated = true;
								}
								// Restart downloads
								final CacheState state = cacheItem.state;
								// Only one of two corrections applies: a QUEUED entry on Wi-Fi
								// goes back to the download queue when it is downloadable and not
								// a live stream, and otherwise a PLAYING or STREAMING entry other
								// than the service's current track of this list becomes STOPPED.
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (current.isDownloadable()
											&& !current.type
													.isLiveStream()) {
										cacheService
												.enqueueDownload(current.uri);
									}
								} else
								// Make sure only the current track is reported
								// as streaming or playing
								if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!isPlaylist || !isCurrent)) {
									cacheService.setItemStatus(from,
											CacheState.STOPPED);
									updated = true;
								}
							}
							// Set initial cache state for the current track
							if (isPlaylist) {
								// setItemStatus is called here whether or not hasEntry matched
								// above: STREAMING or PLAYING while the service plays, PAUSED
								// while it is paused; a stopped service leaves the state as found.
								if (isCurrent) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setItemStatus(
													from,
													CacheState.STREAMING);
										} else {
											cacheService.setItemStatus(
													from,
													CacheState.PLAYING);
										}
										updated = true;
									} else if (audioService.isPaused()) {
										cacheService.setItemStatus(
												from, CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without the service only flag and file consistency is checked; each continue
					// skips an entry that needs no change, so updated is set only after a real
					// change.
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem current = playlist.getItem(i);
						if (current != null) {
							final String from = current.uri;
							// Make sure the cache state is in sync with the
							// cache flag
							if (cacheService.hasEntry(from)) {
								final CacheItem cacheItem = cacheService
										.getCacheItem(from);
								if (cacheItem.cached) {
									// If item is flagged, verify it is actually
									// downloaded
									if (cacheReadable && audio.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									cacheService
											.setItemFlag(from, false);
								} else {
									// If item is not flagged, make sure it is
									// not state DOWNLOADED
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && audio.isCachedFilePresent(cacheItem.filePath)) {
										cacheService
												.setItemFlag(from, true);
									} else {
										cacheService
												.setItemStatus(from, CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the adapter is redrawn only when the pass changed something
			// and was not cancelled, and only while the RecyclerView still exists.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated.booleanValue()
					&& audio.recyclerView != null) {
				final RecyclerView.Adapter adapter = audio.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Turns AudioService broadcasts into control updates, but only while the service holds this
	 * screen's playlist; broadcasts about any other list are dropped before the action is
	 * examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, since valueOf throws for a
				// null or unknown name.
				final String stateString = intent
						.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				final PlaybackState state = PlaybackState
						.valueOf(stateString);
				switch (state) {
				// Preparing: the title comes from the service, pause replaces play, and the seek
				// bar and clock restart at zero before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Playing reloads duration, position and title through updatePlayerUi, which also
				// restarts the once-a-second progress updates.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused: the current time blinks until another state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// Stopped: progress resets and the title is blanked, except when it already reads
				// no_track, which is left on screen.
				case Stopped:
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so each shows its new play state;
				// recyclerView is assumed to be set by onCreate.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions from the service move the bar and clock directly; nothing happens
				// while the seek bar reference is null, for example after onStop cleared it.
				if (seekBar != null) {
					final int position = intent
							.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked when the service is
				// stopped and the title shows something other than no_track, so a stopped player
				// does not keep showing an old title.
				if (text == null || text.length() == 0) {
					text = getString(com.mivorio.dev712412.app759186.R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
										.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				// Of the remaining actions only ERROR is handled; it replaces the title with its
				// message when one is present and leaves the title alone otherwise.
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
	 * error that carries a message is shown: a failed download's message comes in FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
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
					Toast.makeText(Audio275063.this, message, Toast.LENGTH_LONG).show();
				}
			}
			// Runs after every action, STATUS_CHANGE included, which has no branch of its own.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager results. Loaded and expanded lists replace the current one, take
	 * the user's shuffle and repeat modes, go to the service and adapter and trigger a cache pass;
	 * a missing saved file starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: true when the service is bound and either
				// has no playlist or holds one that isSamePlaylist with the old list. Example: the
				// service plays another screen's list, so updateService is false and that list is
				// left to it.
				boolean updateService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)));
				// Modes come from preferences rather than from the loaded list, so it takes the
				// user's current shuffle and repeat choice.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pl = Audio275063_PlaylistManager
						.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// assignPlaylistFromLoad carries the service's current index over before the
					// service may be given the new list again below.
					assignPlaylistFromLoad(playlist);
					refreshAdapter();
					syncCache();
					updateIndicators();
					// Only a loaded list is written back here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					if (updateService) {
						audioService
								.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file: rebuild the list from resources, which shows the refresh
				// spinner until PLAYLIST_EXPANDED or an error comes back.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pl = Audio275063_PlaylistManager
						.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylistFromLoad(playlist);
					refreshAdapter();
					syncCache();
					updateIndicators();
					if (updateService) {
						audioService
								.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has a
				// visible effect, ending the refresh spinner; load and save errors change nothing
				// here, and PLAYLIST_SAVED is not handled.
				final String statusString = intent
						.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	int currentTrackIndex = -1;
	/**
	 * -1 in both means no ringtone request is waiting; they are set before a permission prompt so
	 * the result callbacks know which action and row to resume, and reset once it is done or
	 * refused.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Toast toast = null;
	private int iconColor = -1 ^ (1 << 29);
	private int indicatorColor = -1 ^ (1 << 29);
	/**
	 * serviceBindRequested is set before bindService so a second onStart does not bind again while
	 * the connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gates for the context menu and share entries; all start enabled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is on screen; it is saved with the instance state and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Toggled on each blinker tick; the next tick shows the time when true and hides it when
	 * false.
	 */
	private boolean blinkOn = false;
	private AudioService audioService;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private View trackInfoView;
	/**
	 * Filled just before showDialog(DIALOG_TRACK_INFO) and read back by onPrepareDialog; saved and
	 * restored so the dialog shows the same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its ScrollView on save and reapplied after the
	 * next prepare.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;
	private Playlist playlist;
	/**
	 * Index from the launch intent's AutoPlayTrack extra, or -1; consumed by whichever of
	 * onServiceConnected and refreshAdapter first has both playlist and service, then reset so it
	 * plays once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the service is known; onCreate and each auto-play set it
	 * false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Whether the track list can be expanded; chooses between loading a saved file and building
	 * the list from resources at once.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Copy of the title text, kept even when the TextView is missing and saved across recreation;
	 * several checks compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Task fetching info for the info dialog, and the item it is for; the item is parcelled into
	 * saved state so a recreated screen can start the fetch again.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * Last live-stream url whose metadata came back empty; isNewHtml skips refetching it. Written
	 * from task callbacks, hence volatile.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ServiceHelper serviceHelper;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it then, and startRefreshSpinner clears the flag once shown.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * syncCache cancels the previous pass before replacing this reference, and onStop cancels it
	 * too.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * The service object comes out of the ServiceBinder's serviceRef. After connecting, the
	 * playlists are reconciled: an empty service list receives this screen's list, a matching one
	 * replaces it so both sides share one object, and a different one is left alone. A pending
	 * auto-play then starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef
					.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null) {
				if (isPlaylistActive()) {
					if (audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist svcPlaylist = audioService
						.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Hand our playlist to the service.
					audioService
							.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					// If the service playlist matches ours, adopt the
					// service playlist.
					playlist = svcPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// autoPlayTrack wins over autoPlayFirst, and both are cleared once used, so a
				// later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at audio_cache.dat and asked to loadAndMerge
	 * this screen's own cache file, then a reconciliation pass runs; its LOADED broadcast triggers
	 * another pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef
					.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService
					.loadAndMerge("Audio275063_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Each run flips the current-time label between shown and hidden; startBlinking and
	 * stopBlinking drive it while playback is paused, and stopBlinking leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Reposts itself one second later for as long as the service reports playing, so the loop ends
	 * by itself on pause or stop. A position of -1 goes to the bar as is, which clamps it to its
	 * minimum, and the clock shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						final String time = TimeFormatter
								.format(seekPosition);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The share entry is pinned to the action bar when allowed and removed otherwise. The refresh
	 * entry exists only with needRefreshAction; its MenuItem is kept for the spinner, and a
	 * spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev712412.app759186.R.menu.audio_list_options_menu, menu);
		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev712412.app759186.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev712412.app759186.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev712412.app759186.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev712412.app759186.R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev712412.app759186.R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Startup order matters: the music controls are inflated before any button is looked up, the
	 * RecyclerView exists before refreshAdapter can run, and saved state is restored before
	 * choosing how the playlist is obtained, since a pending info dialog changes the load age.
	 */
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(com.mivorio.dev712412.app759186.R.string.Audio275063_activity_title);
		// The controls are inflated from the ViewStub; with NO_ID the inflated root keeps the id
		// from its own layout.
		final ViewStub stub = (ViewStub) findViewById(com.mivorio.dev712412.app759186.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev712412.app759186.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Fields may already be set, so each lookup happens only when null; the same lazy pattern
		// repeats in updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.mivorio.dev712412.app759186.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingOrGettingInfo = false;
		// A pending info fetch or an open info dialog marks showingOrGettingInfo, which makes
		// loadPlaylistFile below get a maxAge of 0.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingOrGettingInfo = true;
			}
			showingOrGettingInfo |= showingTrackInfo;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// Intent extras are read only on a fresh start; a recreated activity keeps autoPlayTrack
		// at -1, so rotation does not restart the requested track.
		if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Three ways to get a playlist: the manager is already busy, so its broadcast will deliver
		// one; the list is expandable, so the saved file is loaded; or it is built at once from
		// resource arrays and shown.
		if (Audio275063_PlaylistManager.isBusyLoading(this)) {
			if (savedState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								com.mivorio.dev712412.app759186.R.array.Audio275063_track_types,
								com.mivorio.dev712412.app759186.R.array.Audio275063_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner while the busy manager is expanding; startRefreshSpinner defers it
			// until the menu exists.
			if (Audio275063_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							com.mivorio.dev712412.app759186.R.array.Audio275063_track_types,
							com.mivorio.dev712412.app759186.R.array.Audio275063_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no dialog pending maxAge is 86,400,000 ms, one day; with one
				// pending it is 0.
				final long maxAge = showingOrGettingInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(maxAge);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio275063/playlist_759186_712412_275063";
				final Playlist.PlaylistExpander tracks = expander.withResources(
						this,
						com.mivorio.dev712412.app759186.R.array.Audio275063_track_files,
						com.mivorio.dev712412.app759186.R.array.Audio275063_track_titles,
						com.mivorio.dev712412.app759186.R.array.Audio275063_track_descriptions,
						com.mivorio.dev712412.app759186.R.array.Audio275063_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Modes come from preferences so the built list matches the indicators.
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(com.mivorio.dev712412.app759186.R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 resolves the icon colors from the toolbar theme before any content color arrives
		// through applyThemeColors.
		applyThemeColor(-1);
	}

	/**
	 * Asks the playlist manager service to load the saved file; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.LOAD", null,
				this,
				Audio275063_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275063_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Preferences file holding the shuffle and repeat settings; separate from the activity-scoped
	 * getPreferences file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev712412.app759186.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL; valueOf throws for a name that is not a constant.
	 * The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
	 * returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, refreshes the indicator,
	 * stores the choice with a synchronous commit and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService
			.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// If service's playlist is different from ours, give it a
					// new shuffle list.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the dimmer indicatorColor; SHUFFLE keeps the drawable
	 * and tints it with iconColor, so the active mode stands out.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
		if (button != null) {
			int filterColor;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev712412.app759186.R.drawable.ic_shuffle_black_24dp));
				filterColor = indicatorColor;
				break;
			case SHUFFLE:
				filterColor = iconColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev712412.app759186.R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same scheme as getShuffleMode: the stored name defaults to OFF, and the other fallbacks
	 * apply only without a preferences object.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The service is told first, then this screen's list and the indicator follow, and the choice
	 * is committed to preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed; ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS to the plain icon, both finally tinted with iconColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView button = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
		if (button != null) {
			int filterColor;
			switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev712412.app759186.R.drawable.ic_repeat_black_24dp));
				filterColor = indicatorColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev712412.app759186.R.drawable.ic_repeat_one_black_24dp));
				filterColor = iconColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev712412.app759186.R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getThemeColor(this,
						com.mivorio.dev712412.app759186.R.attr.colorPrimary));
				filterColor = iconColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev712412.app759186.R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes from preferences and redraws the two indicators; called after playlists
	 * arrive or the service connects.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One Toast object is reused, so quick repeated messages replace each other instead of
	 * queueing; empty or null messages show nothing.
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
	 * DIALOG_TRACK_INFO inflates the info view and keeps it in trackInfoView for onPrepareDialog;
	 * both ways of closing clear showingTrackInfo. Cancelling the waiting dialog stops the running
	 * fetch and removes the dialog so it is rebuilt fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					com.mivorio.dev712412.app759186.R.layout.audio_track_info, null);
			AlertDialog dialog = new AlertDialog.Builder(
					this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;
		case DIALOG_WAITING_FOR_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.mivorio.dev712412.app759186.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface di) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}

			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, fills the title and shows each of artist, album, year, stream info and
	 * description only when its text is non-empty. For the waiting dialog, starts the metadata
	 * fetch that suits pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.title_text);
				if (titleText != null) {
					String title = null;
					// An empty title falls back to track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(com.mivorio.dev712412.app759186.R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				// Each section is a heading, a divider line and a text view; all three are shown
				// or set GONE together, and the same pattern repeats for album, year, stream info
				// and description.
				View headerView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.artist_line);
				TextView textView = (TextView) trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.album_heading);
				lineView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.year_heading);
				lineView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.description_heading);
				lineView = trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(com.mivorio.dev712412.app759186.R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.mivorio.dev712412.app759186.R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text,
							// restoring the position saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get stream metadata unless this url is the last one that returned
				// nothing, in which case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						// done routes to metadataReceived; an error opens the dialog with empty
						// metadata, so a failure still closes the waiting dialog.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void done(TrackMetadata2 metadata, String url) {
								metadataReceived(url, metadata);
							}

							@Override
							public void progress(TrackMetadata tags) {
							}

							@Override
							public void canceled() {
							}

							@Override
							public void error(String errorMessage) {
								showTrackInfo(item, TrackMetadata2.empty());
							}

							public void metadataReceived(String url,
									TrackMetadata2 metadata) {
								// Remember a status page that returned nothing
								if (metadata == null
										|| metadata == TrackMetadata2.empty()) {
									lastBadHtml = url;
								}
								Audio275063.this.showTrackInfo(
										item, metadata);
							}

						};
						// Kept in trackInfoTask so the waiting dialog's cancel or onDestroy can
						// stop it.
						MetadataFetchTask task = new MetadataFetchTask(
								listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(
								item,
								TrackMetadata2.empty());
					}
				} else {
					pendingTrackItem = item;
					// For files, progress delivers the tags and error reports empty ones; done
					// carries nothing used here.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void progress(TrackMetadata tags) {
							// The tags carry no title; the playlist title is shown.
							if (tags != null) {
								infoReceived(null, tags.album, tags.artist, tags.year);
							} else {
								infoReceived(null, "", "", "");
							}
						}

						@Override
						public void done(TrackMetadata2 metadata, String source) {
						}

						@Override
						public void canceled() {
						}

						@Override
						public void error(String errorMessage) {
							infoReceived(null, "", "", "");
						}

						// Clears the task state at once, then on the main thread swaps the waiting
						// dialog for the info dialog. A null title, as both callers here pass,
						// falls back to the playlist title; the description comes from the
						// playlist item.
						public void infoReceived(final String title,
								final String album, final String artist,
								final String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
										trackInfoTitle = title != null
												&& title.length() > 0 ? title
												: item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

					};
					// Bundled assets are opened as file descriptors for AssetInfoTask; other uris
					// go to LocalTrackInfoTask as strings.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String from = item.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a
							// null or empty folder the uri is used as is.
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder
									+ "/" + from : from;
							AssetFileDescriptor fd = getAssets().openFd(
									path);
							task.execute(fd);
						} catch (IOException e) {
							// An asset that cannot be opened still opens the info dialog, with
							// empty metadata, posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio275063.this
												.showTrackInfo(
														item,
														TrackMetadata2.empty());
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(
								listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Nothing to fetch: the waiting dialog is removed and the case is logged as an
				// analytics event.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		}
	}

	/**
	 * Callable from task callbacks: the task state is cleared at once and the dialog swap is
	 * posted to the main thread. Non-empty metadata fills a stream section with online status,
	 * listener counts, peak, maximum and bitrate, one per line; otherwise only title and
	 * description are shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					if (metadata != null
							&& metadata != TrackMetadata2
									.empty()) {
						final String lineSeparator = System
								.getProperty("line.separator");
						String title;
						// Example: item title "Radio" and song "Tune" give "Radio", a blank line,
						// then "Tune"; an empty song title leaves just "Radio".
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + lineSeparator
									+ lineSeparator + metadata.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						// A non-zero status picks metadata_status_online.
						String info = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator;
						info += getString(
								R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners),
								Integer.valueOf(metadata.uniqueListeners))
								+ lineSeparator;
						info += getString(R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners))
								+ lineSeparator;
						info += getString(R.string.metadata_max_listeners,
								Integer.valueOf(metadata.maxListeners))
								+ lineSeparator;
						info += getString(R.string.metadata_bitrate,
								Integer.valueOf(metadata.bitrate));
						trackInfoShoutcast = info;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
					}
					showingTrackInfo = true;
					Audio275063.this
							.showDialog(DIALOG_TRACK_INFO);
					final String from = item.uri;
					// The label is "Invalid 7.html" when the item's uri equals lastBadHtml, which
					// covers a url that metadataReceived has just recorded, and "Valid 7.html"
					// otherwise.
					String valid = "Valid 7.html";
					if (!isNewHtml(from)) {
						valid = "Invalid 7.html";
					}
					Analytics.trackEvent("Audio", "Show Track Info", valid);
				}
			});
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is still null
	 * every non-null url counts as new.
	 */
	private boolean isNewHtml(String url) {
		boolean newHtml = false;
		if (url != null) {
			if (!url
					.equals(lastBadHtml)) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise the file a
	 * cache entry names must exist: CacheItem.filePath is already the full path.
	 */
	private boolean isCachedFilePresent(String filePath) {
		return audioCacheService != null && filePath != null
				&& filePath.length() > 0
				&& new File(filePath).exists();
	}

	/**
	 * Starts a CacheRefreshTask in place of one still running, so the latest list and cache are
	 * read.
	 */
	private void syncCache() {
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		// A fresh task is created each time because an AsyncTask instance can execute only once.
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	/**
	 * Runs before each menu display, so the checked shuffle and repeat entries follow the stored
	 * modes even after changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu
				.findItem(com.mivorio.dev712412.app759186.R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? com.mivorio.dev712412.app759186.R.id.shuffle_mode_off
						: com.mivorio.dev712412.app759186.R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(com.mivorio.dev712412.app759186.R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// OFF stays selected if the mode matches no case.
				int itemId = com.mivorio.dev712412.app759186.R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = com.mivorio.dev712412.app759186.R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					itemId = com.mivorio.dev712412.app759186.R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = com.mivorio.dev712412.app759186.R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		// Refresh stores the list position first, then rebuilds the playlist through the manager,
		// which starts the spinner.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getString(
					R.string.Audio275063_activity_title);
			Analytics.trackEvent(
					"Audio", "Refresh",
					"Audio275063");
			Analytics.trackEvent("Audio", "Refresh",
					null);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		// Repeat entries are handled only with a playlist present; otherwise the selection passes
		// on to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			// Share text order: the service's now-playing text when it is prepared, with the item
			// uri appended for links; else the local list's current item through
			// buildNowPlayingText; else listening_to with MenuActionHelper's title.
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
					nowPlayingText = getString(
							com.mivorio.dev712412.app759186.R.string.listening_to, trackTitle);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText;
			if (nowPlayingText.length() != 0) {
				shareText = nowPlayingText;
			} else {
				shareText = getString(R.string.listening_to,
						MenuActionHelper.getTitle(this,
								currentTrackIndex));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return false;
	}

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

	@Override
	protected void onPause() {
		super.onPause();
		// Save data for restoring later
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275063_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev712412.app759186.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent(
					"com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// bindService's return value marks the cache as bound before the connection arrives,
			// which both blocks a second bind and makes onStop unbind it.
			cacheServiceBound = bindService(cacheIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Receivers are created on start and nulled in onStop, so each visible period registers a
		// fresh set with LocalBroadcastManager.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the controls from the current service state; on a first start the service is still
		// null until onServiceConnected calls this again.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is written back on every stop, unless the manager is busy loading.
		if (playlistExpandable) {
			if (!Audio275063_PlaylistManager.isBusyLoading(this)) {
				savePlaylist();
			}
		}
		// The cache pass is cancelled before the cache service is unbound and audioCacheService
		// cleared.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinds when a bind is still pending too, since bindService was called in either case.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		// View references are dropped and looked up again lazily; the spinner and blinking stop
		// while the screen is hidden.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		stopBlinking();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise no
		// TrackInfoScrollY is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(com.mivorio.dev712412.app759186.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_EXTERNAL_STORAGE_REQUEST_PERM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_EXTERNAL_STORAGE_REQUEST_PERM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_EXTERNAL_STORAGE_REQUEST_PERM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Back from the write-settings screen: with the permission now granted, a stored request
		// continues to the storage permission step; without it the request is dropped.
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionType,
							pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API level M there is no runtime check, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int viewId = view.getId();
		if (viewId == com.mivorio.dev712412.app759186.R.id.play) {
			// Play first hands this screen's list to the service, then starts it at the list's
			// current index, or 0 without a list.
			if (audioService != null) {
				audioService
						.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent
						.putExtra(
								"com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
								playlist != null ? playlist
										.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
						0);
				startService(playIntent);
				getEventName();
				getString(
						R.string.Audio275063_activity_title);
				Analytics.trackEvent(
						"Audio", "Play",
						"Audio275063");
			}
		} else if (viewId == com.mivorio.dev712412.app759186.R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == com.mivorio.dev712412.app759186.R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == com.mivorio.dev712412.app759186.R.id.prev) {
			// prev and next go through the service when it plays this list; otherwise they only
			// move the local list's current position and redraw, without starting playback.
			if (isPlaylistActive()) {
				final Intent prevIntent = new Intent(
						audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == com.mivorio.dev712412.app759186.R.id.next) {
			if (isPlaylistActive()) {
				final Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist
						.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == com.mivorio.dev712412.app759186.R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, toasting the new
			// state.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == com.mivorio.dev712412.app759186.R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The label is looked up on first use; a missing view makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the track current, then, with a service reference, gives the service this list and
	 * sends a play intent for that index. When the connection has dropped the same intent is used
	 * to bind again, so onServiceConnected refreshes the controls.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is fetched through the adapter; without an adapter or a matching item nothing
		// is sent to the service.
		final AudioItem item = getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				final Intent intent =
						new Intent(
						audioService
						.getPlayAction(), null, this, audioService
								.getClass());
				intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view makes updatePlayerUi take the title from the
				// service again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Returns null when the adapter has not been set yet.
	 */
	private AudioItem getItem(int inItemIndex) {
		AudioItem item = null;
		AudioListAdapter adapter;
		adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter
					.getItem(inItemIndex);
		}
		return item;
	}

	@Override
	public final void onItemClick(final int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		getEventName();
		getString(
				R.string.Audio275063_activity_title);
		Analytics.trackEvent(
				"Audio",
				"Play",
				"Audio275063");
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu,
			final int itemIndex) {
		// Each entry's item id is the row index and its group the action; entries appear only for
		// valid indexes. The info entry needs a track, and the ringtone entry also a phone radio.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(
					itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				contextMenu.add(MENU_GROUP_RINGTONE, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(MENU_GROUP_ALARM, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(MENU_GROUP_SHARE, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
			// A downloadable track offers what its cache state allows: cancel while it
			// downloads, the player's controls while it is the current track, else play/delete
			// or download.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem cacheItem = audioCacheService != null
						? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// Current only when the service plays this very list and this row is its current
				// index.
				boolean current = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex);
				if (cacheItem.state == CacheItem.CacheState.QUEUED
						|| cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemIndex, 0,
							R.string.audio_context_menu_cancel_download);
				} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
					if (audioService.isPaused()) {
						contextMenu.add(MENU_GROUP_RESUME, itemIndex, 0,
								R.string.audio_context_menu_resume);
					} else {
						contextMenu.add(MENU_GROUP_PAUSE, itemIndex, 0,
								R.string.audio_context_menu_pause);
					}
					contextMenu.add(MENU_GROUP_STOP, itemIndex, 0,
							R.string.audio_context_menu_stop);
					contextMenu.add(MENU_GROUP_RESET_PROGRESS, itemIndex, 0,
							R.string.audio_context_menu_rewind);
				} else if (cacheItem.cached) {
					contextMenu.add(MENU_GROUP_PLAY, itemIndex, 0,
							R.string.audio_context_menu_play);
					contextMenu.add(MENU_GROUP_DELETE, itemIndex, 0,
							R.string.audio_context_menu_delete_download);
				} else {
					contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, 0,
							R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENU_GROUP_DOWNLOAD, itemIndex, 0,
							R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent;
		AudioItem item;
		final int menuGroup = menuItem.getGroupId();
		switch (menuGroup) {
		// Ringtone, notification and alarm share a two-step flow: write-settings access first,
		// through the system screen if needed, then storage permission in
		// setRingtoneWithPermission.
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(RINGTONE_EXTERNAL_STORAGE_REQUEST_PERM,
							itemId);
				} else {
					requestWriteSettingsPermission(
							RINGTONE_EXTERNAL_STORAGE_REQUEST_PERM, itemId);
				}
				return true;
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
							NOTIFICATION_EXTERNAL_STORAGE_REQUEST_PERM, itemId);
				} else {
					requestWriteSettingsPermission(
							NOTIFICATION_EXTERNAL_STORAGE_REQUEST_PERM, itemId);
				}
				return true;
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(
							ALARM_EXTERNAL_STORAGE_REQUEST_PERM, itemId);
				} else {
					requestWriteSettingsPermission(
							ALARM_EXTERNAL_STORAGE_REQUEST_PERM, itemId);
				}
				return true;
			}
			break;
		case MENU_GROUP_TRACK_INFO:
			// Only records the item and shows the waiting dialog; onPrepareDialog starts the
			// fetch.
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					pendingTrackItem = item;
					showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
				}
			}
			return true;
		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				intent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(itemId);
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						String shareText;
						if (nowPlayingText.length() == 0) {
							shareText = getString(
									R.string.listening_to,
									MenuActionHelper.getTitle(this,
											currentTrackIndex));
						} else {
							shareText = nowPlayingText;
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Download then play: a PendingIntent to AudioService's PLAY action for this row, carrying
		// the playlist id, manager prefix, title and a nested PendingIntent built by
		// Audio275063_PlaylistManager.loadIntent for the playlist file, is handed to the cache
		// service as its autoplay intent.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable()
						&& !item.type.isLiveStream()) {
					// IdGenerator supplies distinct request codes so this PendingIntent and the
					// nested one are not matched to older ones with equal intents.
					int requestCode = IdGenerator.next();
					Playlist pl = playlist;
					String title = item.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev712412.app759186.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent
							.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
									itemId);
					playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
							0);
					if (pl != null) {
						playIntent
								.putExtra(
										"com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
										pl.id);
					}
					playIntent
							.putExtra(
									"com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
									Audio275063_PlaylistManager
											.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
					}
					Intent playlistIntent = Audio275063_PlaylistManager.loadIntent(this,
							"Audio275063_playlist.json");
					PendingIntent playlistPendingIntent = PendingIntent
							.getService(
									this,
									IdGenerator.next(),
									playlistIntent, 0);
					playIntent
							.putExtra(
									"com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
									playlistPendingIntent);
					PendingIntent pi = PendingIntent.getService(this,
							requestCode,
							playIntent, 0);
					if (pi == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request goes as
					// a DOWNLOAD start intent with AUTOPLAY and the PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.startDownload(
								item.uri,
								false, true, pi);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev712412.app759186.extra.FROM_URI",
								item.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
						downloadIntent
								.putExtra(
										"com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
										pi);
						startService(downloadIntent);
					}
					getEventName();
					getString(
							R.string.Audio275063_activity_title);
					Analytics.trackEvent(
							"Audio", "Play",
							"Audio275063");
				}
			}
			return true;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable()
						&& !item.type.isLiveStream()) {
					// Without a bound cache service the download is requested through a start
					// intent with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(item.uri);
						return true;
					}
					Intent downloadIntent = new Intent(
							"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"com.mivorio.dev712412.app759186.extra.FROM_URI",
							item.uri);
					downloadIntent.putExtra(
							"com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancel works only through the bound cache service.
			if (playlist != null && audioCacheService != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
					return true;
				}
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_RESUME:
			// Play and resume both go through playTrack, which sends a play intent for that row.
			playTrack(itemId);
			getEventName();
			getString(
					R.string.Audio275063_activity_title);
			Analytics.trackEvent(
					"Audio", "Play",
					"Audio275063");
			return true;
		case MENU_GROUP_PAUSE:
			// Pause and stop act only when the row is the service's current track of this list.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				final Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				final Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		case MENU_GROUP_RESET_PROGRESS:
			// Rewind: the current track is seeked to 0 and its saved progress cleared; any other
			// row only has its saved progress cleared in the cache.
			if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getUri(itemId), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(
							playlist.getUri(itemId), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					// Delete goes directly to the bound cache service, else through a DELETE start
					// intent.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra(
							"com.mivorio.dev712412.app759186.extra.FROM_URI",
							item.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so it still reaches saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/*
	 * Returns true unless the device reports that it has no phone radio.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for the ringtone type a phone radio; each failure shows a toast. The item, the playlist
	 * folder and the type then go to SetRingtoneService.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent.putExtra(
								"com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra(
								"com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
								"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Records the action and row, then makes sure storage permission is held. If the system asks
	 * for a rationale a confirm dialog comes first; either way the answer arrives in
	 * onRequestPermissionsResult under the same code. When already granted, the ringtone is set at
	 * once and the pending values cleared.
	 */
	private void setRingtoneWithPermission(int permissionRequest, int itemId) {
		pendingPermissionType = permissionRequest;
		pendingPermissionItem = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						boolean request = false;
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							request = true;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						default:
							break;
						}
						if (request) {
							// Uses the stored pendingPermissionType, set from permissionRequest
							// above.
							ActivityCompat.requestPermissions(Audio275063.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
						} else {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionRequest);
			return;
		}
		// Permission has already been granted
		switch (permissionRequest) {
		case RINGTONE_EXTERNAL_STORAGE_REQUEST_PERM:
			setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_EXTERNAL_STORAGE_REQUEST_PERM:
			setAsRingtone(itemId,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_EXTERNAL_STORAGE_REQUEST_PERM:
			setAsRingtone(itemId,
					RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private void requestWriteSettingsPermission(int permissionRequest, int itemId) {
		pendingPermissionType = permissionRequest;
		pendingPermissionItem = itemId;
		// Confirming opens the system write-settings screen for this package; its return lands in
		// onActivityResult under SETTINGS_PERMISSION_REQUEST_CODE. Declining or cancelling clears
		// the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				boolean request = false;
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					request = true;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				default:
					break;
				}
				if (request) {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
					startActivityForResult(intent,
							SETTINGS_PERMISSION_REQUEST_CODE);
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		},
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Only the three RingtoneManager types used by this screen have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int labelResource;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResource);
	}

	private void updatePlayerUi() {
		// Looks up the seek bar anew each call. With no service or another list playing, the
		// controls reset to zero and no_track; otherwise the bar gets the duration as its maximum,
		// the clock and title follow the service, progress polling starts while playing, and a
		// seek listener is attached.
		seekBar = (SeekBar) findViewById(com.mivorio.dev712412.app759186.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces only an empty or no_track title, so text
					// already shown, such as an error message, stays while the view exists.
					if (trackTitleView == null || statusText == null
							|| statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int total = audioService.getDuration();
					String time;
					// A duration of -1 shows 0:00.
					if (total != -1) {
						time = TimeFormatter.format(total);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser) {
						// fromUser excludes the setProgress calls made by progressRunnable and the
						// broadcasts, which would otherwise seek back into the service. Seeking
						// needs this list to be active; the clock follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter
									.format(progress);
							setCurrentTimeText(time);
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when a service is bound and holds a playlist that isSamePlaylist with this
		// screen's list.
		return audioService != null
				&& playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this screen's list and play shows in every other case, so
		// the two are never both visible.
		boolean playlistActive = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.play);
		}
		if (playButton != null) {
			if (playlistActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev712412.app759186.R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Restores the label after stopping so a hidden blink phase is not left on screen; with no
		// time view looked up yet nothing happens.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// an outside tap goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create().show();
	}

	/**
	 * A themeColor of -1 takes the toolbar theme's text color as iconColor when that attribute
	 * resolves, and keeps the previous iconColor when it does not; any other value becomes
	 * iconColor. indicatorColor is then the theme's inactive shade of iconColor for the mode
	 * indicators, while buttons and time texts get iconColor.
	 */
	private void applyThemeColor(int themeColor) {
		int themeAttr;
		if (themeColor == -1) {
			themeAttr = ThemeUtils.resolveResourceId(this, com.mivorio.dev712412.app759186.R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeAttr));
				iconColor = themeColor;
			}
		} else {
			iconColor = themeColor;
		}
		indicatorColor = iconColor;
		themeAttr = ThemeUtils.resolveResourceId(this, com.mivorio.dev712412.app759186.R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int contrastColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeAttr), iconColor);
			indicatorColor = contrastColor;
		}
		ImageView imageView = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	private void resetProgressDisplay() {
		// Zeroes the bar and clock, looking the bar up first if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev712412.app759186.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Gives a freshly loaded list to the service. If the service holds another object for the same
	 * playlist, its current track is carried into the new list; a service holding an unrelated
	 * playlist is left untouched and the method returns early.
	 */
	private void assignPlaylistFromLoad(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// A different object from this screen's list, which may still be the same
				// playlist; a wholly different playlist returns.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Trust the service list's index only when the new list holds the item the
					// service is actually playing at it. Otherwise look the playing item up in the
					// new list, first as an item and then by uri. -1 means it was not found and
					// the index stays as loaded.
					if (index == -1
							|| !AudioItem.areSame(newPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, which saveListState later stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The list travels through the manager's static current-playlist slot rather than the intent,
	 * so it must be stored before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.SAVE", null,
				this,
				Audio275063_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275063_playlist.json");
		Audio275063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an expander-built list carrying path and modes, then passes the four
	 * resource array ids and the file name in the intent and asks for a save after expanding. The
	 * spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275063.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio275063_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio275063/playlist_759186_712412_275063";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio275063_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev712412.app759186.R.array.Audio275063_track_files);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev712412.app759186.R.array.Audio275063_track_titles);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev712412.app759186.R.array.Audio275063_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev712412.app759186.R.array.Audio275063_track_types);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275063_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the list's player state and
	 * current index, in the activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, else swaps in the current list, then scrolls to the stored
	 * row. With both list and service present, a pending auto-play starts only when the service is
	 * stopped, or paused on another list; otherwise it is dropped.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new AudioListAdapter(this,
							this, this, playlist, 
							com.mivorio.dev712412.app759186.R.layout.audio_list_row_audio275063));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to last known location
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a requested auto-play once the service is known
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playlistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Title with album, artist and year in brackets, skipping empty parts. Examples: "Song", "A",
	 * "B", "1999" give "Song (A, B, 1999)"; only artist and year give "Song (B, 1999)"; none give
	 * "Song". Links get their uri appended, and with no title the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlaying += artist;
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.isLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// Wrapped in listening_to only when there is text; an empty result lets callers fall back.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	private void startRefreshSpinner() {
		// Without the menu item yet, only the request is recorded and onCreateOptionsMenu starts
		// the spinner later.
		if (refreshMenuItem == null) {
			progressWhenReady = true;
		} else {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			progressWhenReady = false;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Also drops a request still waiting for the menu.
		progressWhenReady = false;
	}
}
