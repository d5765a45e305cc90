/*
 * Shows one fixed audio playlist in a RecyclerView and drives the AudioService playback service
 * from it, while an AudioCacheService tracks each track's download state. onCreate builds the
 * playlist from resource arrays, or asks Audio275109_PlaylistManager to load or expand it, which
 * answers by local broadcast. onStart binds both services and registers the receivers, and onStop
 * saves state, unbinds and unregisters them. The playlist, audioService and audioCacheService
 * fields are shared by every callback and can be null until the connections arrive, so each path
 * checks them first. Shuffle and repeat modes are kept in a shared preferences file, and the list
 * scroll position in the activity's own preferences. The track info dialog (id 2) is filled by
 * background tasks that the progress dialog (id 3) starts.
 */
package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control bar buttons and the adapter's row click and
 * context menu listener, so all user actions on the list and controls arrive at methods of this
 * class.
 */
public class Audio275109 extends MivorioActivity
		implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener,
		AudioListAdapter.ItemClickListener {

	//*********************************************************************************************
	// Static fields
	//*********************************************************************************************
	private static boolean firstRun = true;
	//*********************************************************************************************
	// Static fields, Ad Gate
	//*********************************************************************************************
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	//*********************************************************************************************
	// Background color of the music controls
	//*********************************************************************************************
	private int backgroundColor;

	//*********************************************************************************************
	// Track info
	//*********************************************************************************************
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's ScrollView. It is saved in onSaveInstanceState only
	 * while the dialog is showing, is reset to 0 whenever new info is shown, and is applied by a
	 * posted scrollTo once the dialog has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo and read by onPrepareDialog for dialog 2,
	 * where a null or empty value hides that heading, its rule line and its text. They also
	 * survive recreation through the saved instance Bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. A non-null value marks a fetch in progress. It is saved as
	 * "GettingTrackInfo", so a recreated activity loads the playlist with a maximum age of 0. It
	 * is cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata came back empty. isNewHtml returns false for it, so
	 * the next info request for that stream shows empty metadata without fetching. It is saved
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	//*********************************************************************************************
	// List fields
	//*********************************************************************************************
	protected RecyclerView recycler;
	/**
	 * Used both to restore the saved scroll position in refreshList and to read the first
	 * completely visible row in saveListState.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Activity side of the playlist. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, so that index changes made by the service
	 * show up in the list.
	 */
	private Playlist playlist;
	/**
	 * Passed to MenuActionHelper.getTitle when the share text would otherwise be empty.
	 */
	int currentIndex = -1;	// used by the share actions

	//*********************************************************************************************
	// Audio Service fields
	//*********************************************************************************************
	private ServiceHelper serviceHelper;
	/**
	 * Each receiver field is non-null only while it is registered. onStart registers a receiver
	 * only when its field is null, and onStop unregisters it and sets it back to null, so a
	 * receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the result of bindService, so that a bind that failed is not passed to
	 * unbindService in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast reuses, so repeated shuffle or repeat toggles change the text
	 * of the toast on screen instead of queueing new ones.
	 */
	private Toast toast = null;

	//*********************************************************************************************
	// Library colors
	//*********************************************************************************************
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The cached views are set to null in onStop and looked up again by id on their next use.
	 */
	private SeekBar seekBar;
	private TextView titleView;

	private TextView currentTimeView;
	private TextView totalTimeView;

	//*********************************************************************************************
	// Set Ringtone fields
	//*********************************************************************************************
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound and bindPending together stop onStart from issuing a second bindService between
	 * the bind request and onServiceConnected. onStop unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These four flags control which context menu entries are offered and whether
	 * onContextItemSelected acts on the matching group.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True when Playlist.isExpandable accepts this screen's track arrays. In that case the
	 * playlist comes from the playlist manager and the options menu keeps its refresh item.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once a playlist and the service are both available. It
	 * is cleared after use.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * updatePlayPauseButtons shows exactly one of these two buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Pending ringtone action (request code 1, 2 or 3) and its track index, kept while the
	 * write-settings screen or the permission prompt is showing. -1 in both means nothing is
	 * pending.
	 */
	private int permissionRequest = -1;
	private int permissionIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Set when refresh progress is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the progress view.
	 */
	private boolean refreshing;

	//*********************************************************************************************
	// Saved instance fields
	//*********************************************************************************************
	private MenuItem refreshItem;
	/**
	 * True while the track info dialog is showing. The dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	//*********************************************************************************************
	// Extras fields
	//*********************************************************************************************
	private int autoPlayTrack = -1;

	//*********************************************************************************************
	// Blinking of the current time while paused
	//*********************************************************************************************
	private boolean blinkVisible = false;

	//*********************************************************************************************
	// Handler for posting dialog updates
	//*********************************************************************************************
	private final Handler handler = new Handler();

	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	//*********************************************************************************************
	// Service connections
	//*********************************************************************************************
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs once the bind started in onStart or playTrack completes. It brings the control bar
		// up to date and then makes sure the service and the activity agree on one playlist.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service that can be empty, so audioService may
			// still be null here. Every use below checks for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				// A service that is paused on this playlist resumes the blinking of the current
				// time.
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			/*
			Make sure the service and this activity use the same playlist.
			 */
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						/*
						Check that the service playlist is the same as what this
						activity needs
						 */
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Adopting the service's own instance lets the activity and the
							// service share one object, so the list sees the index that the
							// service moves.
							playlist = servicePlaylist;

							// A new shared playlist starts with no pending retries, and autoplay
							// is turned off so the service does not start playback by itself.
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service has no playlist, or an empty one, so it is given this
						// activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}

					// Track index from calling activity
					if (autoPlayTrack >= 0) {
						// The && binds tighter than the ||. For example, a service paused on this
						// same playlist does not restart, so the user's pause is kept, while a
						// service paused on another playlist switches to the requested track.
						if (audioService.isStopped()
								|| audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
							playTrack(autoPlayTrack);
						}
						// The requested track from the calling intent is used only once, whether
						// or not it was played.
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			// The icons are refreshed even when the service reference is null, because the modes
			// are read from preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, and onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is told which cache file to use, merges in the entries saved under
			// this screen's file name, and then syncs the list rows with its state.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275109_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The helper reference is dropped together with the binding.
			cacheBound = false;
			serviceHelper = null;
		}
	};

	// Toggles the current time on and off
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible describes the next state to apply, not the current one.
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
	 * Polls the service position once a second while it is playing and stops posting itself when
	 * playback stops. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The mode stored in preferences wins, with SEQUENTIAL as the default when nothing is stored.
	 * The playlist, the service and the SEQUENTIAL constant are consulted only when getPrefs
	 * returns null. valueOf throws IllegalArgumentException for a stored name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()
			);
			result = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Same lookup order as getShuffleMode, under the key "REPEAT_MODE" with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
			);
			result = Playlist.RepeatMode.valueOf(modeString);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the scroll position that saveListState wrote under "listIndex" and plays any
	 * pending requested track or first track.
	 */
	private void refreshList() {
		if (recycler == null) return;
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio275109
					)
			);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// These are the activity's own preferences, not the shared file returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// A requested track takes precedence over autoPlayFirst. Either request is dropped
				// if the service is busy with this playlist.
				if (autoPlayTrack >= 0) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

					/*
					If the service is ready, or another playlist is paused, play the track.
					 */
					if (audioService.isStopped()
							|| audioService.isPaused() && !isSame) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else {
					// Without a pending request, autoplay is left as it is.
					if (!autoPlayFirst) {
						return;
					}
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

					// If the service is ready, or another playlist is paused, play the first track.
					if (audioService.isStopped()
							|| audioService.isPaused() && !isSame) {
						playTrack(0);
					}
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Builds the strings that dialog 2 shows. For a stream titled "Radio" whose metadata carries
	 * the song "Song A", the title becomes "Radio", a blank line, then "Song A". The status text
	 * lists online or offline, current and unique listeners, peak, maximum and bitrate on separate
	 * lines.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		String newline = System.getProperty("line.separator");

		// TrackMetadata2.empty() is compared by reference, so only that exact instance counts as
		// no metadata.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = getString(
					metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline
			)
					+ newline
					+ getString(
					R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners)
					+ newline
					+ getString(
					R.string.metadata_peak_listeners,
					metadata.peakListeners)
					+ newline
					+ getString(
					R.string.metadata_max_listeners,
					metadata.maxListeners)
					+ newline
					+ getString(
					R.string.metadata_bitrate,
					metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared each time, so the dialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Updates the control bar from playback service broadcasts. It ignores every broadcast while
	 * the service holds a different playlist, so another screen's playback does not change this
	 * one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return; // Ignore broadcasts while another playlist is playing
			}

			// The state extra must name a PlaybackState constant, because valueOf rejects any
			// other string.
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// The pause button is shown while preparing, so the user can stop a slow
						// start.
						updatePlayPauseButtons(true);

						// Make sure this is not blinking
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;

					case Stopped: {
						if (seekBar == null) {
							// The seek bar may have been set to null by onStop, so it is looked up
							// again.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// Leaves the no_track text in place and blanks any other title, such as a
						// track name.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
					}
					break;

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;

					default:
						break;
				}

				// Every state change redraws the rows, so the row markers follow the current
				// track.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. Text that arrives while the service is
				// stopped and the title shows something other than no_track is blanked instead.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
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
			} else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				// Only an error that carries a message changes the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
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
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
				syncCache();
			} else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
				// A FILE of "a.mp3" with no message produces the audio_cache_download_failed text
				// with "a.mp3" filled in.
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275109.this, message, Toast.LENGTH_LONG).show();
				}
			}
			// STATUS_CHANGE broadcasts reach only this redraw.
			if (recycler != null && recycler.getAdapter() != null) {
				recycler.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// For both the loaded and expanded broadcasts, samePlaylist is computed before
			// this.playlist is replaced, so it compares the old playlist with the service's. A
			// service without a playlist counts as a match, while a null service never does.
			if ("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/*
				Determine if playback is referring to this playlist.
				 */
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read from preferences before the loaded playlist is adopted and
				// then copied onto it, so the user's current choice replaces whatever the stored
				// playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio275109_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service to the new object while keeping its playing track, before
					// the list and cache views are rebuilt around it.
					syncServicePlaylist(playlist);

					refreshList();
					syncCache();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistState();

					// If the service was on the old version of this playlist, it is pointed at the
					// new object.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Refresh UI
					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so one is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				/*
				Determine if playback is referring to this playlist.
				 */
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The expanded case repeats the loaded case but does not save or restart the
				// blinking. The EXPAND request already asks the manager to save after expanding,
				// and the progress indicator is hidden even when no playlist arrived.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio275109_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					syncCache();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expanding error changes the screen, by hiding the refresh progress. Load
				// and save errors are ignored here.
				String loadingString = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (loadingString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(loadingString);
					switch (status) {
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

	//*********************************************************************************************
	// AudioListAdapter.ContextMenuListener interface
	//*********************************************************************************************
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share,
		// 11 to 19 download and playback) and the item id carries the track index.
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(
						6,
						index,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/*
			Only allow ring tone access on phones
			 */
			if (ringtoneEnabled && canSetRingtone()) {
				contextMenu.add(
						1,
						index,
						0,
						R.string.audio_context_menu_ringtone
				);
			}
			if (notificationEnabled) {
				contextMenu.add(
						2,
						index,
						0,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (alarmEnabled) {
				contextMenu.add(
						3,
						index,
						0,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (shareEnabled) {
				contextMenu.add(
						4,
						index,
						0,
						R.string.audio_context_menu_share
				);
			}
			// A downloadable track offers what its cache state allows: cancel while it downloads,
			// the player's controls while it is the current track, else play/delete or download.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// With no bound cache service the item counts as not cached, so the download
				// entries are offered.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// A track is current only if the service holds this playlist and the track is its
				// current index.
				boolean current = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
					if (audioService.isPaused()) {
						contextMenu.add(15, index, 0, R.string.audio_context_menu_resume);
					} else {
						contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
					contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
				} else if (cacheItem.cached) {
					contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	//*********************************************************************************************
	// AudioListAdapter.ItemClickListener interface
	//*********************************************************************************************
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getString(R.string.Audio275109_activity_title);
		Analytics.trackEvent(
				"Audio",
				"Play",
				"Audio275109"
		);
	}

	//*********************************************************************************************
	// MivorioActivity
	//*********************************************************************************************
	@Override
	public final String[] getActivityClasses() {
		// Activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275109_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The gate is a static field, so all instances of this activity share its state.
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// The ad container is reloaded each time the base class refreshes ads.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	//*********************************************************************************************
	// View.OnClickListener interface
	//*********************************************************************************************
	@Override
	public void onClick(View view) {
		// Handles the control bar. Play, prev and next act through the service, and prev and next
		// fall back to moving the list selection when the service is on another playlist.
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and starts at its current index, or at 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventName();
				getString(R.string.Audio275109_activity_title);
				Analytics.trackEvent(
						"Audio",
						"Play",
						"Audio275109"
				);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, prev only moves the selection. In a
			// five-track list with track 2 selected, track 1 becomes selected and nothing plays.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes and shows a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		/*
		Set the correct activity title
		 */
		setActivityTitle(R.string.Audio275109_activity_title);

		// Inflates the music control bar into its stub. If nothing is inflated, the stub is
		// hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			musicControls.setInflatedId(ViewStub.NO_ID);

			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not change with its contents, so RecyclerView can skip a relayout
		// when rows change.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores track info, the title, the refresh state and the expandable flag that
		// onSaveInstanceState wrote, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for external auto-play
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. Otherwise the track is played once the playlist and
			// the service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the playlist manager is loading or expanding, no new request is sent. The outcome
		// arrives later through PlaylistManagerReceiver.
		if (!Audio275109_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio275109_track_types,
							R.array.Audio275109_track_files
					);

			if (playlistExpandable) {
				needRefresh = true;

				/*
				Use the saved playlist unless it is older than a day; reload it right away
				when track info is being shown or fetched.
				 */
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that is not expandable is built at once from the resource arrays,
				// using the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio275109/playlist_759186_712412_275109";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Audio275109_track_files,
						R.array.Audio275109_track_titles,
						R.array.Audio275109_track_descriptions,
						R.array.Audio275109_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// On a fresh start the refresh item follows the expandable check. After recreation the
			// saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio275109_track_types,
								R.array.Audio275109_track_files
						);

				needRefresh = playlistExpandable;
			}

			// A running expansion shows the refresh progress, or marks it to show once the menu
			// exists.
			if (Audio275109_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the default colors from the toolbar theme.
		applyThemeColors(-1);	// Default colors from the theme
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced into the action bar, or removed when sharing is turned off. The
		// refresh item is kept only when needRefresh is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Progress asked for before the menu existed is started now that refreshItem exists.
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		Playlist.ShuffleMode mode;

		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu prefMenu = parent.getSubMenu();
			if (prefMenu != null) {
				mode = getShuffleMode();
				int selectedOption = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem checkItem = prefMenu.findItem(selectedOption);
				if (checkItem != null) checkItem.setChecked(true);
			}
		}

		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu prefMenu = parent.getSubMenu();
			if (prefMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedOption = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedOption = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedOption = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkItem = prefMenu.findItem(selectedOption);
				if (checkItem != null) checkItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;

		// Items that are not handled here fall through to the base class.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before expanding, because the list is rebuilt when the
			// expansion arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio275109_activity_title);
				Analytics.trackEvent(
						"Audio",
						"Refresh",
						"Audio275109"
				);
				Analytics.trackEvent(
						"Audio",
						"Refresh",
						null
				);
				handled = true;
				break;
			// The repeat items act only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nowPlaying = "";

				// A prepared service supplies the share text as its now-playing line, followed by
				// the stream address for link items. Otherwise the selected track of the list is
				// used.
				if (audioService != null && audioService.isPrepared()) {
					String trackString = audioService.getNowPlayingText();
					if (trackString != null
							&& trackString.length() > 0
							&& !trackString.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackString);
					}
					// This may contain the streaming location
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlaying(
							playlist.getCurrentItem()
					);
				}

				// For example, with nothing prepared and no selected track, the text becomes the
				// listening_to string around the title from MenuActionHelper.
				if (nowPlaying.length() == 0) {
					// If nothing is playing, the sharer needs SOMETHING
					nowPlaying = getString(
							R.string.listening_to,
							MenuActionHelper.getTitle(this, currentIndex)
					);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			// Stop goes to the service and is marked handled even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Track info, refresh flags and the title are saved so onCreate can restore them under the
		// same keys.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog is showing. Otherwise no key is
		// written and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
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
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshList can restore it later.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back to an expandable playlist, the manager's stored status decides whether
		// to expand again or to load the saved playlist with a one-day maximum age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275109_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is about to be recreated for a configuration change, and cleared
		// again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callbacks do not post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the playback and cache services and registers the four receivers. onStop undoes
		// each step.
		playerType = PodcastPreferences.getPlayerType(this);

		// NOTE: The service is not started here, only a binding is made.
		if (!serviceBound && !bindPending) {
			// bindPending stays set until onStop, which unbinds because a bind was requested even
			// if no connection arrived.
			bindPending = true;
			Intent intent = new Intent(
					"com.mivorio.dev712412.app759186.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra(
					"com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
					0
			);
			bindService(intent, playbackConnection, Service.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// BIND_AUTO_CREATE creates the service if it is not running. The returned flag records
			// whether the bind was accepted.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// All receivers are local broadcasts, so only senders in this process reach them.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		/*
		Set up and register the AudioService broadcast listener
		*/
		if (audioServiceReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}

		/*
		Set up and register the SetRingtoneService broadcast listener
		*/
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		/*
		Set up and register the PlaylistManager broadcast listener
		 */
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Brings the controls up to date with whatever the service last reported, before any new
		// broadcast arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If the permission
		// was granted, the pending ringtone action continues to the storage permission step.
		// Otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionIndex != -1) {
					requestStorage(permissionRequest, permissionIndex);
				}
			} else {
				permissionRequest = -1;
				permissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio275109_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}
		// The sync task reads the service fields, which are cleared below, so it is cancelled
		// first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared after unbinding so the next onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Views are dropped so they are looked up again after the activity restarts.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		stopBlink();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Closing
		// dialog 2 either way clears showingTrackInfo.
		switch (id) {
			case 2: {
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				// Progress while the track info is fetched
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog(3) creates and prepares a fresh one.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2 this fills the rows from the trackInfo strings. For dialog 3 it starts the
		// fetch, because showDialog runs this method each time the dialog is shown.
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoTitleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (trackInfoTitleText != null) {
						trackInfoTitleText.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle :
										getString(R.string.track_has_no_title));
					}

					View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackArtistHeading != null) {
							trackArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackArtistLine != null) {
							trackArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackArtistText != null) {
							trackArtistText.setText(trackInfoArtist);
							trackArtistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackArtistHeading != null) {
							trackArtistHeading.setVisibility(View.GONE);
						}
						if (trackArtistLine != null) {
							trackArtistLine.setVisibility(View.GONE);
						}
						if (trackArtistText != null) {
							trackArtistText.setVisibility(View.GONE);
						}
					}

					View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackAlbumHeading != null) {
							trackAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackAlbumLine != null) {
							trackAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackAlbumText != null) {
							trackAlbumText.setText(trackInfoAlbum);
							trackAlbumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackAlbumHeading != null) {
							trackAlbumHeading.setVisibility(View.GONE);
						}
						if (trackAlbumLine != null) {
							trackAlbumLine.setVisibility(View.GONE);
						}
						if (trackAlbumText != null) {
							trackAlbumText.setVisibility(View.GONE);
						}
					}

					View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackYearHeading != null) {
							trackYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackYearLine != null) {
							trackYearLine.setVisibility(View.VISIBLE);
						}
						if (trackYearText != null) {
							trackYearText.setText(trackInfoYear);
							trackYearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackYearHeading != null) {
							trackYearHeading.setVisibility(View.GONE);
						}
						if (trackYearLine != null) {
							trackYearLine.setVisibility(View.GONE);
						}
						if (trackYearText != null) {
							trackYearText.setVisibility(View.GONE);
						}
					}

					View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackShoutcastHeading != null) {
							trackShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (trackShoutcastLine != null) {
							trackShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackShoutcastText != null) {
							trackShoutcastText.setText(trackInfoShoutcast);
							trackShoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackShoutcastHeading != null) {
							trackShoutcastHeading.setVisibility(View.GONE);
						}
						if (trackShoutcastLine != null) {
							trackShoutcastLine.setVisibility(View.GONE);
						}
						if (trackShoutcastText != null) {
							trackShoutcastText.setVisibility(View.GONE);
						}
					}

					View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackDescriptionHeading != null) {
							trackDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackDescriptionLine != null) {
							trackDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackDescriptionText != null) {
							trackDescriptionText.setText(trackInfoDescription);
							trackDescriptionText.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied after layout, since scrolling
							// before layout has no content height to scroll within.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// Restore the scroll position once laid out
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (trackDescriptionHeading != null) {
							trackDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackDescriptionLine != null) {
							trackDescriptionLine.setVisibility(View.GONE);
						}
						if (trackDescriptionText != null) {
							trackDescriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case 3: {
				// A live stream fetches its metadata over the network, an asset reads its file
				// descriptor, and any other track reads its local file. All three report through
				// showTrackInfo.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A stream whose last metadata came back empty is shown at once with empty
						// metadata instead of being fetched again.
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void progress(TrackMetadata tags) {
								}

								// lastBadHtml was read but never set: a stream whose 7.html is
								// empty or unreadable is not fetched again.
								@Override
								public void done(TrackMetadata2 metadata, String source) {
									// An empty result records the stream's source, so
									// showTrackInfo labels it invalid and later requests skip the
									// fetch.
									if (metadata == TrackMetadata2.empty()) {
										lastBadHtml = source;
									}
									showTrackInfo(audioItem, metadata);
								}

								@Override
								public void canceled() {
								}

								@Override
								public void error(String errorMessage) {
									showTrackInfo(audioItem, null);
								}
							};
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackMetadata2.empty());
						}
					} else {
						trackInfoItem = audioItem;
						// Tags are not shown here: the dialog keeps artist, album and year blank.
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void progress(TrackMetadata tags) {
								showTrackInfo(audioItem, null);
							}

							@Override
							public void done(TrackMetadata2 metadata, String source) {
							}

							@Override
							public void canceled() {
							}

							@Override
							public void error(String errorMessage) {
								showTrackInfo(audioItem, null);
							}
						};

						// Assets are opened from the playlist folder. A folder of "music" and a
						// uri of "a.mp3" give the path "music/a.mp3", and an empty or null folder
						// leaves the uri as it is.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try {
								String uri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder)
										? folder + "/" + uri
										: uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ex) {
								// If the asset cannot be opened, the fetch state is cleared and
								// the dialog shows the item's own title and description.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											fillTrackInfo(audioItem, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
							trackInfoTask = localTask;
							localTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// Without an item the progress dialog is removed, a toast explains it, and the
					// failure is logged as an analytics event.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Audio275109.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent(
							"Audio",
							"Show Track Info",
							"Error (AudioItem null)"
					);
				}
			}
			break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isNewHtml(String url) {
		// A null url counts as not new, so no fetch is started for it.
		boolean result = url != null && !url.equals(lastBadHtml);
		return result;
	}

	private void showTrackInfo(
			final AudioItem item,
			final TrackMetadata2 metadata) {

		// The fetch state is cleared at once, and the dialog changes are posted to the handler,
		// which was created with the activity on the main thread, so they run on that thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show and track
					showDialog(2);
					String label = "";
					boolean isValid = false;
					// This is read after done has recorded any empty result, so a stream whose
					// metadata came back empty is logged as invalid.
					isValid = isNewHtml(item.uri);
					label = isValid ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent(
							"Audio",
							"Show Track Info",
							label
					);
				}
			});
		}
	}

	private void setShuffleMode(
			Playlist.ShuffleMode mode,
			String toastMessage) {
		// When the activity and the service hold the same playlist, it is shuffled once here and
		// not again through the service's reference. A different service playlist is shuffled on
		// its own.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// commit writes synchronously, so getShuffleMode reads the new mode straight away.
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

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// A shuffled playlist tints the icon with the primary color, and sequential order uses the
		// inactive secondary color.
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int drawableColor;
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					drawableColor = secondaryColor;
					break;
				case SHUFFLE:
					drawableColor = primaryColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(
			Playlist.RepeatMode mode,
			String toastMessage) {

		// Unlike shuffle, the repeat mode goes to the service through its setter, as well as onto
		// the playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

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

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// The icons are plain repeat for OFF and ALL_TRACKS and repeat-one for ONE_TRACK. OFF
		// takes the secondary color and the other modes take the primary color.
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int drawableColor;
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					drawableColor = secondaryColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					drawableColor = primaryColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					drawableColor = primaryColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showConfirmDialog(
			String query,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(query)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings permission is granted at install time, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean canSetRingtone() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a device that reports no phone radio is refused. A missing TelephonyManager counts
		// as able.
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private boolean isCachedFilePresent(String path) {
		// A file counts as present only while the cache service is bound and the path is non-empty
		// and exists on disk.
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The task reads the activity's fields through audio, so it must be set before execute.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}

	/*
	Moves the playback service to the given playlist, keeping the track that is currently playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Index matching is needed only when the service holds a different object from
				// this activity's playlist, and only when that object describes the same playlist
				// as newPlaylist.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Use the service's own index only when newPlaylist has the item being played
					// there. Otherwise look the item up in newPlaylist, first as an item and then
					// by uri, and end at -1 when nothing matches.
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service plays track 3 but newPlaylist has another item
					// at index 3, the item is looked up in newPlaylist first as an item and then
					// by its uri.
					if (index == -1
							|| !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// The service receives newPlaylist even when it held no playlist before, but not when
			// it holds an unrelated playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to load the stored JSON playlist, passing the maximum
		// age. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.action.LOAD",
				null,
				this,
				Audio275109_PlaylistManager.class
		);

		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275109_playlist.json"
		);

		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
		);

		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio275109_PlaylistManager.class
		);

		// A playlist with the current modes but no tracks is registered as the manager's current
		// playlist before the EXPAND request. The manager gets the resource array ids to fill it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this
		);
		expander.path = "Audio275109/playlist_759186_712412_275109";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio275109_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275109_track_files
		);
		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275109_track_titles
		);
		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275109_track_descriptions
		);
		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275109_track_types
		);

		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275109_playlist.json"
		);
		// The manager is asked to save the playlist once it is expanded, so the receiver does not
		// save it again.
		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(intent);

		showRefreshProgress();
	}

	private void savePlaylistState() {
		Intent intent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275109.PlaylistManager.action.SAVE",
				null,
				this,
				Audio275109_PlaylistManager.class
		);
		intent.putExtra(
				"com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275109_playlist.json"
		);

		// The manager reads the playlist from this static slot rather than from the intent, so it
		// is set before the SAVE request starts.
		Audio275109_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshProgress() {
		// The progress view replaces the refresh item's icon until hideRefreshProgress removes it.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			refreshing = false;
		} else {
			// Shown once the menu is created
			refreshing = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshing = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this playlist. Playback on another playlist
		// leaves the play button visible here.
		final boolean finalIsPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (finalIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (finalIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refresh the playback controls from the state of the playback service.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up by id on every call.
		seekBar = null;
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			// The controls are enabled only while the service holds this playlist. Otherwise they
			// are reset to zero times and the no_track title.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					/*
					If the title is empty or shows the stopped message, take the service's title.
					 */
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					/*
					Get current location data from the service
					 */
					String timeString;
					// A position or duration of -1 is shown as 0:00.
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);

						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeString = TimeFormatter.format(totalTime);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);

					// Polling starts only while playing. progressRunnable stops posting itself
					// once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh. Only changes made by the user seek, and
				// only when the service is on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								String timeString = TimeFormatter.format(progress);
								setCurrentTime(timeString);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(label);
	}

	private void setTotalTime(String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(label);
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the title view is missing, so the saved state still
		// holds the latest title.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) titleView.setText(text);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then reused through setText.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopBlink() {
		// Nothing happens until the current time view has been found, so the blinker keeps running
		// if that view was never looked up.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage. Live streams are refused with a toast naming the
		// sound type, and the ringtone type is refused on devices without a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					} else {
						if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(
									this,
									SetRingtoneService.class);

							// SetRingtoneService receives the item, the playlist folder for asset
							// files and the ringtone type.
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);

							// This is the directory on the device for an asset file
							intent.putExtra(
									"com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder
							);

							intent.putExtra(
									"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		// Maps a RingtoneManager type to its display name. Here it is called only with the three
		// types that setRingtone receives.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// The pending action is stored before the dialog, so onActivityResult can continue it
		// after the settings screen closes.
		permissionRequest = requestCode;
		permissionIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button opens the settings screen. Every other choice,
						// and cancelling, clears the pending action.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequest = -1;
								permissionIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
								startActivityForResult(
										intent,
										50
								);
								break;
							}
							default:
								permissionRequest = -1;
								permissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionIndex = -1;
					}
				});
	}

	private void requestStorage(int requestCode, final int trackIndex) {
		permissionRequest = requestCode;
		permissionIndex = trackIndex;

		// Check if we have write permission
		int permission = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		);

		// Without the storage permission, a rationale dialog or the system prompt is shown and the
		// result arrives in onRequestPermissionsResult. With the permission, the ringtone is set
		// at once.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequest = -1;
										permissionIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio275109.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequest
										);
										break;
									default:
										permissionRequest = -1;
										permissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequest = -1;
								permissionIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, the
			// same numbers as the context menu groups.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequest = -1;
			permissionIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track index comes from permissionIndex, which was stored before the prompt. The
		// pending action is cleared afterwards whatever the result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequest = -1;
		permissionIndex = -1;
	}

	/**
	 * For a title "Song" with no album, artist "Band" and year "1999", this returns the
	 * listening_to text around "Song (Band, 1999)". Link items add their uri after a space, and an
	 * empty result is returned unwrapped.
	 */
	private String buildNowPlaying(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Album, artist and year go in that order inside the parentheses, separated by
				// commas, and empty parts are left out.
				if (hasAlbum || hasArtist || hasYear) {
					result = title + " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) result += ", " + artist;
						if (hasYear) result += ", " + year;
					} else {
						if (hasArtist) {
							result += artist;
							if (hasYear) result += ", " + year;
						} else if (hasYear) {
							result += year;
						}
					}
					result += ")";
				} else {
					result = title;
				}

				if (item.isLink()) {
					if (result.length() > 0) {
						result += " ";
					}

					result += item.uri;
				}
			} else {
				// An untitled item falls back to its uri. With no uri either, the result is
				// empty and the caller falls back to its own title.
				title = item.uri;
				if (title != null && title.length() > 0) {
					result = item.uri;
				}
			}
		}

		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

	@Override
	protected final void applyThemeColors(int background, int accent) {
		/*
		Set the music controls background
		 */
		if (background != -1) {
			// -1 leaves the control bar background as it is.
			backgroundColor = background;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(accent);
	}

	private void applyThemeColors(int colorPrimarySwatch) {
		// -1 takes the primary color from the toolbar theme's text color. If the theme cannot be
		// resolved, primaryColor keeps its current value.
		if (colorPrimarySwatch == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				colorPrimarySwatch = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
				primaryColor = colorPrimarySwatch;
			}
		} else {
			primaryColor = colorPrimarySwatch;
		}
		// The secondary color starts as the primary color and becomes the theme's inactive variant
		// when the toolbar theme resolves.
		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeResId), primaryColor);
		}

		// Play button
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause button
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		// Time current
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		// Previous button
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Next button
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle indicator
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Repeat indicator
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Time total
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		int index = item.getItemId();

		// The item id is the track index set in onCreateItemContextMenu, and the group id selects
		// the action. Groups not known here go to the base class.
		if (index != -1) {
			int category = item.getGroupId();

			switch (category) {
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
							// trackInfoItem.
							showDialog(3);
						}
					}
					return true;
				}

				case 1: {
					// The ringtone, notification and alarm entries first ask for the
					// write-settings permission when it is missing, then for storage, through the
					// same pending-action fields.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorage(1, index);
						} else {
							requestWriteSettings(1, index);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorage(2, index);
						} else {
							requestWriteSettings(2, index);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorage(3, index);
						} else {
							requestWriteSettings(3, index);
						}
						return true;
					}
					break;
				}

				case 4: {
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// An empty share text falls back to the title that
								// MenuActionHelper gives for currentIndex.
								String nowPlaying = buildNowPlaying(audioItem);
								if (nowPlaying.length() == 0) {
									// If nothing is playing, the sharer needs SOMETHING
									nowPlaying = getString(
											R.string.listening_to,
											MenuActionHelper.getTitle(this, currentIndex)
									);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}

				case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two separate ids from IdGenerator keep the play and load
							// PendingIntents from matching each other or earlier ones, since
							// PendingIntents with the same request code and an equal intent are
							// reused.
							int playRequestId = IdGenerator.next();

							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent(
									"com.mivorio.dev712412.app759186.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
									index);
							playIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
									0
							);
							if (playlist != null) {
								playIntent.putExtra(
										"com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
									Audio275109_PlaylistManager.getActionPrefix()
							);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(
										"com.mivorio.dev712412.app759186.extra.TITLE",
										title
								);
							}

							// Lets the service reload the playlist
							Intent loadPlaylistIntent =
									Audio275109_PlaylistManager
											.createLoadIntent(
													this,
													"Audio275109_playlist.json");
							// The playback request carries a way for the service to reload the
							// stored playlist, since it is fired only after the download has
							// finished.
							playIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadPlaylistIntent,
											0));

							PendingIntent playPendingIntent =
									PendingIntent.getService(
											this,
											playRequestId,
											playIntent,
											0);
							if (playPendingIntent != null) {
								// A bound cache service starts the download directly, handing it
								// the play request to fire afterwards. Otherwise the same request
								// goes through a DOWNLOAD start intent.
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(
													audioItem.uri,
													false,
													true,
													playPendingIntent);
								} else {
									/*
									If the service is not bound, push the request to add and
									download through the service interface
									 */
									Intent addIntent = new Intent(
											"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class
									);
									addIntent.putExtra(
											"com.mivorio.dev712412.app759186.extra.FROM_URI",
											audioItem.uri
									);
									addIntent.putExtra(
											"com.mivorio.dev712412.app759186.extra.AUTOPLAY",
											true
									);
									addIntent.putExtra(
											"com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
											playPendingIntent
									);
									startService(addIntent);
								}
								getEventName();
								getString(R.string.Audio275109_activity_title);
								Analytics.trackEvent(
										"Audio",
										"Play",
										"Audio275109"
								);
								return true;
							}
							Toast
									.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
									)
									.show();
							return true;
						}
					}
					break;
				}

				case 12: {
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A bound cache service queues the download directly. Otherwise a
							// DOWNLOAD intent with autoplay off is sent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
										audioItem.uri
								);
								return true;
							}
							/*
							If the service is not bound, push the request to add and
							download through the service interface
							 */
							Intent addIntent = new Intent(
									"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
							);
							addIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.FROM_URI",
									audioItem.uri
							);
							addIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.AUTOPLAY",
									false
							);
							startService(addIntent);
							return true;
						}
					}
					break;
				}

				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs the bound service. If it is missing, nothing is
						// cancelled and the method still returns true at the end.
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Playing a cached track and resuming a paused one both go through playTrack.
					playTrack(index);
					getEventName();
					getString(R.string.Audio275109_activity_title);
					Analytics.trackEvent(
							"Audio",
							"Play",
							"Audio275109"
					);
					return true;
				}

				case 16: {
					// Pause the playing track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Pause and stop act only when the chosen track is the service's current
						// track on this playlist.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);

						return true;
					}
					break;
				}

				case 17: {
					// Stop the playing track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(intent);

						return true;
					}
					break;
				}

				case 18: {
					// Start the track over
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// The current track is rewound in the service and its stored resume point
						// is set to 0. Any other track only has its stored resume point reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							// Update the resume point on the cache
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				case 19: {
					// Delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// A bound cache service deletes the file directly. Otherwise a DELETE
							// intent is sent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							Intent deleteIntent = new Intent(
									"com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
							);
							deleteIntent.putExtra(
									"com.mivorio.dev712412.app759186.extra.FROM_URI",
									audioItem.uri
							);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			// A known group that did not act still returns true here.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private boolean isPlayingPlaylist() {
		// True when the service is bound and holds the same playlist as this activity. Most
		// control handlers use this to decide whether to act through the service.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private SharedPreferences getPrefs() {
		// This shared file holds the shuffle and repeat modes.
		return getSharedPreferences(
				"com.mivorio.dev712412.app759186.AudioActivity",
				MODE_PRIVATE);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist index is moved before the service is given the playlist, so it starts
			// from the chosen track.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// Without an adapter item at that index, nothing is sent to the service.
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is looked up again on the next title update.
				titleView = null;

				// Don't get the title until service is bound
				if (!serviceBound) {
					// If the service is not bound yet, the connection refreshes the UI once it
					// arrives.
					bindPending = true;
					bindService(intent, playbackConnection, Service.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void saveListState() {
		if (layoutManager == null) return;

		int firstVisibleIndex;

		// The first fully visible row is stored. NO_POSITION, for example with an empty list, is
		// stored as 0.
		firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleIndex == RecyclerView.NO_POSITION) {
			firstVisibleIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(
						"listIndex",
						firstVisibleIndex);

				// The player state and current track are stored along with the scroll position
				// when a playlist exists.
				if (playlist != null) {
					editor.putString(
							"playerState",
							playlist.playerState.name()
					);

					editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
					);
				}

				editor.commit();
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the activity's playlist and service fields on a background thread and
		 * returns whether any row changed.
		 */
		Audio275109 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = audio.playlist;
			AudioCacheService cacheService = audio.audioCacheService;
			AudioService audioService = audio.audioService;
			boolean needRefresh = false;

			if (playlist != null && cacheService != null) {
				boolean isOnline = NetworkState.isOnline();

				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent;
					AudioItem currentAudioItem;

					// Tracks from another playlist are compared with an empty item, so none of
					// them counts as current.
					if (isSamePlaylist) {
						currentAudioItem = audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}

					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked once per track, so syncCache can replace a
						// running task quickly.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							// The result is used for both the stale-state check and the state
							// marking below.
							isCurrent = audioItem.isSameAs(currentAudioItem);

							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								// A flagged entry keeps its flag only with its file present. A
								// downloaded entry without a flag is flagged under that condition,
								// or reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!audio.isCachedFilePresent(cacheItem.filePath)) {
										cacheService.setItemFlag(uri, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									/*
									A downloaded file that is not flagged: flag it if the file is
									still there, otherwise reset its state.
									 */
									if (audio.isCachedFilePresent(cacheItem.filePath)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								// The state is read from the cache item fetched before the flag
								// fixes above.
								CacheItem.CacheState itemState = cacheItem.state;

								// If is online and was queued, retry to download
								if (isOnline && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrent)) {
									/*
									An item marked as streaming or playing that is not the current
									item of the service is stopped.
									 */
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// Mark the current item with the service's state
							if (isSamePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the flag and file checks run.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									if (audio.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (audio.isCachedFilePresent(cacheItem.filePath)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			// The Boolean is boxed here and unboxed in onPostExecute.
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = (Boolean) result;

			// A cancelled task does not redraw, since a newer sync replaces it.
			if (!isCancelled() && needRefresh && audio.recycler != null) {
				RecyclerView.Adapter adapter = audio.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
