/*
 * Shows a list of audio tracks and lets the user play them through a bound AudioService, download
 * them through a bound AudioCacheService, view track info, and set a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio275091_PlaylistManager, whose broadcasts hand the result
 * back through a static field; the receiver then reconciles it with the service's playlist,
 * refreshes the rows and starts a cache sync. The playlist, audioService and audioCacheService
 * fields are shared by every handler. Services and receivers are bound and registered in onStart
 * and released in onStop, so each handler must cope with them being null. Setting a sound passes
 * through a write-settings check, a storage permission request and setSound, and
 * pendingRequestCode and pendingTrack carry the choice across those dialogs and results.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as the adapter's row-tap and context-menu
 * listener; refreshList passes this instance three times to the AudioListAdapter constructor.
 */
public class Audio275091 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; almost every handler
	 * checks it for null, because broadcasts, menus and clicks can arrive before binding finishes.
	 */
	private AudioService audioService;
	/**
	 * onStart binds only when both this and serviceBinding are false, so a connection still
	 * pending is not requested twice; onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flipped on every blinker tick, so the elapsed time alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved and
	 * restored across recreation and compared with the no_track string to decide when the title
	 * may be replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Used as the default until applyColors replaces it; secondaryColor tints the shuffle and
	 * repeat indicators when they are off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int controlsColor;
	protected RecyclerView recyclerView;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Hold the 1/2/3 sound code (ringtone, notification, alarm) and the track index while a
	 * settings screen, dialog or permission request is open; -1 means nothing is pending, and each
	 * outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	/**
	 * One Toast is reused by showToast, so quick toggles replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Each receiver is non-null only while registered: onStart registers it when null and onStop
	 * unregisters and nulls it, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	private ServiceHelper serviceHelper;
	// AudioCacheService
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * At most one sync runs: syncCache cancels the previous task before starting a new one, and
	 * onStop cancels and forgets it.
	 */
	private CacheSyncTask cacheSyncTask;
	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
	 * reapplied when onPrepareDialog fills the description.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in dialog 2; infoGenre is saved under the "TrackInfoYear" key and fills the year
	 * row, infoComment the shoutcast row and infoLocation the description row.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoGenre;
	String infoComment;
	String infoLocation;
	/**
	 * Item whose info is being fetched; it survives recreation as "GettingTrackInfo", and when it
	 * is present on restore onCreate passes a zero max age to the playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a URL in isNewBadHtml; volatile, so a write from any thread is seen by the
	 * main thread that reads it.
	 */
	volatile String metadataError;
	// Options
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareAction = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retained;
	private static boolean initialised = true;
	/**
	 * Static, so every instance of this activity asks the same gate whether ads are shown.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * True when the playlist comes through the manager service (load, expand, save) rather than
	 * being built in place; it decides what onRestart and onStop do and is kept in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Created on the thread that builds the activity; dialog work is posted to it so it runs after
	 * onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * The blinker repeatedly runs this runnable; it only toggles the elapsed-time view, and
	 * startBlink and stopBlink drive it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time from the service, then reposts itself one second later
	 * while the service is playing, so the chain ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					// Once playing stops, the next refresh must come from refreshPlayerUi, which
					// posts this runnable again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra, with -1 meaning none; it is consumed
	 * once, by whichever of onServiceConnected or refreshList first runs with both a playlist and
	 * a bound service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Links the activity to the playback service and, once it is connected, shares the playlist
	 * and handles any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The service can come back null from the reference, so the steps below check
			// audioService again before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null) {
				// If the service is paused on this list, the elapsed time blinks right away
				// instead of waiting for a state broadcast.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given this playlist without auto-play; a service
				// already on the same list donates its instance instead, so this activity and the
				// adapter see the service's current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play starts only if the service is stopped, or paused on a different list,
				// so returning to this screen does not restart a track already running; the
				// request is cleared either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn now because getShuffleMode and getRepeatMode can fall back on
			// the service's modes.
			updateIndicators();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Opens this activity's cache data in the cache service and then reconciles it with the
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Set the current file to this activity
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Merge any existing items for this activity
			audioCacheService.loadAndMerge("Audio275091_cache.dat");
			// The first sync can only run once the service and its merged data are available.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHelper = null;
		}
	};
	/**
	 * Passed to MenuActionHelper.getTitle for the share text when no track text could be built.
	 */
	int currentIndex = -1;
	private int rotation = -1;

	/**
	 * Returns "audio_event": "Audio" lower-cased plus "_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";

		if (eventName != null && eventName.length() > 0) {
			eventName = eventName.toLowerCase() + "_event";
		}

		return eventName;
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275091_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The base class refreshes first; the content ad is then reloaded into contentAdLayout.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A hintColor of -1 leaves the controls background alone; iconColor goes to applyColors, where
	 * -1 means take the colour from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int hintColor, int iconColor) {
		if (hintColor != -1) {
			controlsColor = hintColor;
			LinearLayout selLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (selLayout != null) {
				selLayout.setBackgroundColor(controlsColor);
			}
		}

		applyColors(iconColor);
	}

	/**
	 * Order matters: the controls are inflated and wired first, state is restored next, and only
	 * then is the playlist built or requested, since building calls refreshList, which needs the
	 * RecyclerView and layout manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio275091_activity_title);

		// The stub is found only before its first inflation; with NO_ID the inflated root keeps
		// the id from its own layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track-info fetch was in progress at save time; together with trackInfoReady
		// it selects the max age for the playlist load.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
			metadataError = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			// These keys must match the ones written in onSaveInstanceState, including the genre
			// stored under "TrackInfoYear".
			infoGenre = savedInstanceState.getString("TrackInfoYear");
			infoComment = savedInstanceState.getString("TrackInfoShoutcast");
			infoLocation = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was asked for; a value of 0 or more is played once the service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, nothing new is requested; the result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio275091_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list must be expanded is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275091_track_types, R.array.Audio275091_track_files);

			if (playlistExpandable) {
				// Keeps the refresh item in the options menu, which is only meaningful for a
				// managed playlist.
				needRefreshAction = true;

				// Normally a saved copy up to a day old is accepted; when track info was showing
				// or being fetched on restore, 0 is passed instead.
				long maxAgeMs;

				// Reload the playlist once a day
				if (!trackInfoReady && !gettingTrackInfo) {
					maxAgeMs = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAgeMs = 0;
				}

				startPlaylistLoad(maxAgeMs);
			} else {
				// A non-expandable list is built at once from the resource arrays, using the
				// stored shuffle and repeat modes, and shown immediately.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio275091/playlist_759186_712412_275091";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio275091_track_files, R.array.Audio275091_track_titles, R.array.Audio275091_track_descriptions, R.array.Audio275091_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();

				// Then create a Playlist from the specified resources
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation they came from the
			// saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275091_track_types, R.array.Audio275091_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner shows while an expansion runs; the PLAYLIST_EXPANDED or ERROR broadcast
			// stops it.
			if (Audio275091_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyColors take its colours from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * The request code is the 1/2/3 sound code that setSoundWithPermission passed to
	 * requestPermissions, and it is mapped here to the matching RingtoneManager type; only a first
	 * result of GRANTED goes on to setSound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					}
				}
			break;
			case 2:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
			break;
			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
					}
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending choice is dropped after every result, granted or not, including codes handed
		// to super.
		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings; if writing is
	 * now allowed, the stored choice continues to the storage permission step, otherwise it is
	 * discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				{
					if (canWriteSettings()) {
						if (pendingRequestCode != -1 && pendingTrack != -1) {
							setSoundWithPermission(pendingRequestCode, pendingTrack);
						}
					} else {
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For managed playlists, returning to the screen re-expands a list the manager reports as
	 * EXPANDED, or reloads a SAVED one if it is older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio275091_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if it is older than a day
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the four receivers; every step here has a matching release
	 * in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Guarded so a bind still pending from playTrack or an earlier start is not issued twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The player type extra is always 0 from this activity.
			Intent bindIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// The bind result is stored directly, so onStop unbinds whenever the request
			// succeeded, even if the connection never arrived.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache receiver handles status changes, finished loads and errors sent through the
		// local broadcast manager.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// onStop nulled seekBar and the title view, so this redraws the controls from scratch with
		// whatever service is bound.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and the playlist's player state and current index, so refreshList
	 * can scroll back after the activity returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retained = false;
	}

	/**
	 * The scroll offset is read from the live dialog only while track info is showing; otherwise
	 * the field's earlier value is kept but not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", metadataError);
		outState.putBoolean("ShowingTrackInfo", trackInfoReady);
		// Only a showing info dialog has a scroll view worth recording.
		if (trackInfoReady && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoGenre);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoDescription", infoLocation);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	/**
	 * Persists a managed playlist, stops the cache sync, unbinds both services, unregisters every
	 * receiver, forgets cached views and stops the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so it does not get
		// two overlapping requests.
		if (playlistExpandable && !Audio275091_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still pending, since bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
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

		// Forgotten so they are looked up again on the next start; a null title view also lets
		// refreshPlayerUi replace the title with the service's text.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
	}

	/**
	 * Stops any info fetch and the blinker before the activity goes away, so neither touches views
	 * afterwards.
	 */
	@Override
	protected void onDestroy() {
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Makes index the current track of this playlist and sends the service a play request for it;
	 * nothing happens without an adapter item at that index or a bound service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter is used to check that the index maps to an item before the service is asked
		// to play it.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
				startService(playIntent);

				// With the title view forgotten, the next refreshPlayerUi takes the title from the
				// service instead of keeping the old text.
				trackTitleView = null;

				// If the connection has dropped, the play intent is reused to bind again, and
				// onServiceConnected refreshes the UI when it arrives.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMs; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMs) {
		Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.action.LOAD", null, this, Audio275091_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275091_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * colorPrimary of -1 takes the toolbar theme's text colour; if the theme cannot be resolved,
	 * primaryColor keeps its previous value. The secondary colour is the theme's inactive variant
	 * of the primary and tints the shuffle and repeat indicators when off.
	 */
	private void applyColors(int colorPrimary) {
		// -1 means: take the colour from the toolbar theme
		if (colorPrimary == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				colorPrimary = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));

				primaryColor = colorPrimary;
			}
		} else {
			primaryColor = colorPrimary;
		}

		// Without a toolbar theme the indicators use the primary colour in both states.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Rebuilds the controls from the service; they are live only when the service is bound and
	 * playing this playlist, and otherwise show a disabled, empty state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Position and duration are read only from a prepared player; an unprepared one just
			// gets a zero progress bar.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, no text is set, or the
					// no_track placeholder is showing, so a cleared title or error text set by a
					// broadcast otherwise stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String currentTime = "0:00";
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						currentTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

					// Starts the one-second progress chain only while playing; a paused player
					// shows its fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set on each refresh; it seeks the service only on user drags and
				// only for this playlist, but it always updates the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								String currentTime = TimeFormatter.format(progress);
								setCurrentTime(currentTime);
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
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

	/**
	 * Starts the elapsed-time blink used while paused; stopBlink undoes it.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time view is forced visible because the blinker may have stopped at its hidden phase;
	 * nothing happens before the view has been looked up.
	 */
	private void stopBlink() {
		// Stop blinking display if necessary
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops: the bar goes back to 0 and the time to 0:00, looking up the seek
	 * bar if onStop forgot it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * statusText is recorded even when the view does not exist, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows pause only when the service is playing this playlist, otherwise play; exactly one of
	 * the two is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's state
	 * name and current index, in this activity's preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Store values between instances here
					editor.putInt("listIndex", currentIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; most controls and the service
	 * receiver rely on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = false;

		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				isThisPlaylist = true;
			}
		}

		return isThisPlaylist;
	}

	/**
	 * Null or empty paths, or an unbound cache service, count as not cached. The path is the cache
	 * item's full path.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner must be set before execute, since doInBackground reads the playlist and both
		// services through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, scrolls
	 * back to the saved row, and then handles auto-play the same way onServiceConnected does.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		AudioListAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275091);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int currentIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		// Without a bound service, auto-play waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place in it.
	 * Nothing changes if the service plays an unrelated list; if the service has no playlist, or
	 * the field still refers to the service's list, the loaded list is passed on without index
	 * matching.
	 */
	private void setCurrentPlaylistIndexes(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}

					// Find the service's current track in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the loaded list's item at that index
					// is its current item. Otherwise the current item is looked up in the loaded
					// list, first as an item and then by URL. For example, if the service says 3
					// but its current item now sits at 5 in the reloaded list, 5 is used.
					if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the loaded list at its own current
					// index.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The service's state is copied so saveListPosition stores the real player state
				// with the new list.
				loaded.playerState = audioService.getState();
			}

			// The service now plays from the loaded instance, and its retry count starts again.
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named store; the list position uses the activity's own
	 * getPreferences store instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored shuffle mode, SEQUENTIAL when none is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so
			// the fallbacks below run only when getPrefs returns null.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to both this list and the service's list, redraws the indicator, persists
	 * the mode and optionally shows text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list is reshuffled only when its order differs from this list's, so the
		// two lists keep matching order after this list was shuffled above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = false;
				if (playlist != null) {
					samePlaylist = servicePlaylist.hasSameOrder(playlist);
				}
				if (!samePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Shuffle on keeps the current icon in the primary colour; any other mode resets the icon and
	 * dims it to the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color = 0;
			switch (shuffleMode) {
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns the stored repeat mode, OFF when none is stored, with the same valueOf rule as
	 * getShuffleMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The service, this playlist, the indicator and the stored preference all get the new mode, so
	 * a later getRepeatMode agrees with the player.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon in the primary colour,
	 * and OFF the plain icon in the secondary colour; the last setColorFilter decides the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = 0;
			switch (repeatMode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws both indicators from the stored modes; called after binding and after a playlist
	 * arrives.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * If the menu has not created the refresh item yet, progressWhenReady defers the spinner until
	 * onCreateOptionsMenu, and the saved state carries the flag across recreation.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and cancels any deferred start.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Asks the manager to build the playlist from the resource arrays, save it afterwards, and
	 * announce PLAYLIST_EXPANDED; the spinner runs until that broadcast or an expanding error.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio275091_PlaylistManager.class);

		// Create another PlaylistExpander to store the URLs for the PlaylistManagerService
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio275091/playlist_759186_712412_275091";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();

		// The manager reads this starting playlist from a static field, so it is stored before the
		// service is started.
		Audio275091_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		// Then set up the intent to download and create the Playlist
		playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275091_track_files);
		playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275091_track_titles);
		playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275091_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275091_track_types);
		playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275091_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
		// that startPlaylistLoad reads.
		playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		startRefresh();
	}

	/**
	 * Sends the current playlist to the manager to be written to the JSON file that later loads
	 * read.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.action.SAVE", null, this, Audio275091_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275091_playlist.json");

		// Passed through the manager's static field, set before startService so the SAVE request
		// finds it.
		Audio275091_PlaylistManager.setLoadedPlaylist(playlist);

		startService(managerIntent);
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
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275091.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}


	/**
	 * Applies playback broadcasts to the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so they never overwrite this screen's
			// controls or title.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws on null or on
				// an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlink();

						// A stopped player clears the title to an empty string, unless the
						// no_track placeholder is showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and a zeroed bar with the new
					// title, before any position arrives.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);

						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTime(currentTime);
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; for example, text "Song" arriving while
				// stopped becomes "" unless the placeholder is currently shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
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
	 * Reacts to the manager's playlist results: a loaded or expanded list replaces the current
	 * one, a missing saved copy starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the field is replaced: true when the service is bound and either
				// has no playlist or one matching the old list, so an unbound service gives false
				// and the later use of audioService is only reached when it is bound.
				boolean isSamePlaylist = false;
				if (audioService != null) {
					isSamePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						isSamePlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}

				// The stored modes override whatever modes the loaded file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio275091_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// This may already hand the new list to the service while keeping its current
					// track; the isSamePlaylist step below covers a service that had no list.
					setCurrentPlaylistIndexes(playlist);

					refreshList();
					syncCache();

					updateIndicators();

					savePlaylist();

					// Only reached with audioService non-null, since isSamePlaylist can be true
					// only when the service was bound.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy is usable, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = false;
				if (audioService != null) {
					isSamePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						isSamePlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio275091_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setCurrentPlaylistIndexes(playlist);

					refreshList();
					syncCache();

					updateIndicators();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stop refreshing now the list has been displayed
				stopRefresh();
			} else if ("com.mivorio.dev712412.app759186.Audio275091.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (state != null) {
					// The STATUS extra must name a PlaylistStatus; only an expanding error stops
					// the spinner, since loading and saving never start it.
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * soundType must be one of the three RingtoneManager types, since getSoundTypeName throws for
	 * any other. It needs mounted external storage, a valid track that is not a live stream, and
	 * telephony for a ringtone, then hands the item, folder and type to SetRingtoneService; each
	 * failure is shown as a toast.
	 */
	private void setSound(int track, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Share is shown as an always-visible action or removed; the refresh item is kept, and
	 * remembered for the spinner, only for managed playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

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

		// A spinner requested before the menu existed is started now that refreshItem exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class adds its own entries to the inflated menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null) {
				int menuResId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					menuResId = R.id.shuffle_mode_on;
				}
				MenuItem checkItem = sub.findItem(menuResId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu sub = repeat.getSubMenu();
			if (sub != null) {
				int menuResId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						menuResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuResId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkItem = sub.findItem(menuResId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles this screen's menu entries; anything left unselected is passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean selected = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio275091_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio275091");

				Analytics.trackEvent("Audio", "Refresh", null);
				selected = true;
				break;
			case R.id.goto_current_track:
				selected = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// selected stays false for both shuffle entries, so after the mode is set the item is
			// also passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				selected = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				selected = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					selected = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					selected = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					selected = true;
				}
				break;
			// Prefers the service's now-playing text and, for link items, its URL; otherwise uses
			// this list's current track, and as a last resort a title from MenuActionHelper.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// The no_track placeholder is never shared as a track name.
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}

				// If no text could be built, the share falls back to a title looked up by
				// currentIndex.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, MenuActionHelper.getTitle(Audio275091.this, currentIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				selected = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				selected = true;
				break;
		}

		if (!selected) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each entry's group id encodes its action and its item id carries the row index, so
	 * onContextItemSelected can decode both; invalid indexes get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtone && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotification) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			// A downloadable track offers what its cache state allows: cancel while it downloads,
			// the player's controls while it is the current track, else play/delete or download.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service, an empty CacheItem is used, so the row falls into
				// the download branch.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// The row is current only when the service plays this playlist and the index is
				// its current track.
				boolean current = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index);
				// The state checks run in order: a queued or downloading file offers cancel first,
				// then a playing or paused current track offers player controls, then a cached
				// file offers play and delete.
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
					if (audioService.isPaused()) {
						menu.add(15, index, 0, R.string.audio_context_menu_resume);
					} else {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				} else if (cacheItem.cached) {
					menu.add(14, index, 0, R.string.audio_context_menu_play);
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Decodes the group id set in onCreateItemContextMenu, with the item id as the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 is not a track row, so the base class handles it.
		if (index != -1) {
			int groupId = item.getGroupId();
			// Group 6 is track info; every other group goes through the action switch.
			if (groupId != 6) {
				// A labelled break skips the analytics below and returns true; a plain break from
				// the inner switch, after play or download-and-play, records the play event first.
				groups:
				switch (groupId) {
					case 1:
						if (showRingtone) {
							if (canWriteSettings()) {
								setSoundWithPermission(1, index);
							} else {
								requestWriteSettings(1, index);
							}
							// true is returned whether the sound is set now or after the user
							// grants write access.
							return true;
						}
						break;
					case 2:
						if (showNotification) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, index);
							} else {
								requestWriteSettings(2, index);
							}
							return true;
						}
						break;
					case 3:
						if (showAlarm) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, index);
							} else {
								requestWriteSettings(3, index);
							}
							return true;
						}
						break;
					case 4:
						if (showShare) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem track = playlist.getItem(index);
								if (track != null) {
									String title = getListeningText(track);

									// An item with no title or URL gives empty text, so the share
									// uses the fallback title.
									if (title.length() == 0) {
										title = getString(R.string.listening_to, MenuActionHelper.getTitle(Audio275091.this, currentIndex));
									}

									String text = title;

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						// Groups 11 to 19 are the cache and playback actions added for
						// downloadable tracks.
						switch (groupId) {
							case 11:
								// Download into the cache and play once downloaded
								if (playlist != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
										// Used as the PendingIntent request code; PendingIntents
										// with equal intents and equal codes are the same token,
										// so a different code keeps this one separate.
										int resId = IdGenerator.next();
										Playlist current = playlist;
										String infoTitle = track.title;

										Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
										playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
										if (current != null) {
											playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", current.id);
										}

										playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275091_PlaylistManager.getPrefix());

										if (infoTitle != null && !infoTitle.isEmpty()) {
											playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", infoTitle);
										}

										// The play request also carries a PendingIntent for the
										// manager's load of the saved playlist file.
										Intent loadIntent = Audio275091_PlaylistManager.createLoadIntent(this, "Audio275091_playlist.json");
										playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

										// The play intent is wrapped so the cache service can
										// start playback once the download finishes.
										PendingIntent mainPendingIntent = PendingIntent.getService(this, resId, playIntent, 0);

										if (mainPendingIntent != null) {
											// If the audio cache service is already connected, call it directly
											if (audioCacheService != null) {
												audioCacheService.startDownload(track.uri, false, true, mainPendingIntent);
												break;
											}
											// Without a bound cache service, the download goes
											// through an intent with the same autoplay
											// PendingIntent.
											Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
											downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", mainPendingIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case 12:
								// Download into the cache
								if (playlist != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
										// A plain download is queued directly when the service is
										// bound, otherwise through a DOWNLOAD intent with autoplay
										// off.
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(track.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								// Cancelling needs the bound cache service; there is no intent
								// path for it.
								if (playlist != null && audioCacheService != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null) {
										audioCacheService.cancelDownload(track.uri);
										return true;
									}
								}
								break groups;
							// Playing a cached file and resuming a paused one both go through
							// playTrack.
							case 14:
							case 15:
								playTrack(index);
								break;
							case 16:
								// Pause and stop act only on the service's current track of this
								// playlist.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
									audioService.retryCount = 0;
									audioService.setAutoPlay(false);
									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(pauseIntent);
									return true;
								}
								break groups;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
									audioService.retryCount = 0;
									audioService.setAutoPlay(false);
									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(stopIntent);
									return true;
								}
								break groups;
							case 18:
								// Rewind the track to its start
								if (audioService != null && playlist != null) {
									boolean changed = false;
									// The current track is seeked to 0 in the player and its saved
									// progress reset; any other row only has its saved progress
									// reset.
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
										audioService.retryCount = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setItemProgress(playlist.getUri(index), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(index), 0);
										changed = true;
									}
									// true is returned here only when an adapter exists; without
									// one the labelled break still ends in return true.
									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								// Delete the cached file
								if (playlist != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(track.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								// If it's not a track, let the base class handle it
								return super.onContextItemSelected(item);
						}
						// Reached after download-and-play or play, which count as a play event.
						getEventName();
						getString(R.string.Audio275091_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio275091");
						return true;
				}
			} else if (playlist != null) {
				// The item is kept for onPrepareDialog, which starts the fetch when dialog 3 is
				// shown.
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					trackInfoItem = track;
					showDialog(3);
				}
			}
			// Every handled group, including ones whose flag or preconditions failed, consumes the
			// click.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * soundType here is the 1/2/3 code, not a RingtoneManager type; it is also the permission
	 * request code, so onRequestPermissionsResult can map it back. With storage already granted,
	 * the sound is set at once and the pending choice cleared.
	 */
	private void setSoundWithPermission(int soundType, int track) {
		pendingRequestCode = soundType;
		pendingTrack = track;

		// Storage write access is needed before SetRingtoneService is started.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio275091.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// The code passed is the stored pending one, which
									// setSoundWithPermission set from soundType.
									ActivityCompat.requestPermissions(Audio275091.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrack = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio275091.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		} else {
			// Maps the 1/2/3 code to the RingtoneManager type setSound expects; other codes do
			// nothing.
			switch (soundType) {
				case 1:
					setSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setSound(track, soundType);
					break;
				case 3:
					soundType = RingtoneManager.TYPE_ALARM;
					setSound(track, soundType);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are present, adding the URL for
	 * remote items. For example, "Song", "Band", "1999" gives "Song (Band, 1999)". Without a title
	 * only the URL is used. Null, or an item without title and URL, gives an empty string, so
	 * callers can fall back.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				title = item.title;

				if (hasArtist || hasAlbum || hasYear) {
					title += " ";

					title += "(";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isLink()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string.
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Before Android M no separate grant exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}

		return canWrite;
	}

	/**
	 * Stores the choice, then asks the user to open the system write-settings screen; the result
	 * comes back with request code 50 in onActivityResult, and declining or cancelling clears the
	 * choice.
	 */
	private void requestWriteSettings(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen that lets this package modify system
							// settings.
							Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							requestIntent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
							startActivityForResult(requestIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrack = -1;
				}
		});
	}

	/**
	 * Empty text is ignored; otherwise the one shared Toast gets the new text and is shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * with back runs cancelListener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A negative index means no row, so the tap is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getString(R.string.Audio275091_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275091");
	}

	/**
	 * Set only when the menu keeps the refresh item; startRefresh and stopRefresh need it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a spinner was requested before the menu existed.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; it is saved with the state.
	 */
	private boolean needRefreshAction;

	/**
	 * Dispatches the player buttons: play, pause and stop go to the service, prev and next go to
	 * the service only while it plays this list, and the indicators toggle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Play restarts at this list's current index, or at 0 without a playlist.
					playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getString(R.string.Audio275091_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio275091");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another list, only this list's cursor moves and the rows
				// are redrawn; nothing is played.
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						// Otherwise move current position in the playlist backwards
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						// Otherwise move current position in the playlist forwards
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button flips between SEQUENTIAL and SHUFFLE and confirms the new
				// state with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for
				// example OFF becomes ONE_TRACK.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Fills dialog 2 from the info fields, showing each section only when its text is non-empty;
	 * for dialog 3 it starts the fetch that matches the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled only when trackInfoReady is set and its view exists.
		switch (id) {
			case 2:
				if (trackInfoReady && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							textView.setText(infoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingText = trackInfoView.findViewById(R.id.artist_heading);
					View lineText = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (headingText != null) {
							headingText.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingText != null) {
							headingText.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingText = trackInfoView.findViewById(R.id.album_heading);
					lineText = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (headingText != null) {
							headingText.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingText != null) {
							headingText.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingText = trackInfoView.findViewById(R.id.year_heading);
					lineText = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoGenre != null && infoGenre.length() > 0) {
						if (headingText != null) {
							headingText.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoGenre);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingText != null) {
							headingText.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineText = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoComment != null && infoComment.length() > 0) {
						if (headingText != null) {
							headingText.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoComment);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingText != null) {
							headingText.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingText = trackInfoView.findViewById(R.id.description_heading);
					lineText = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoLocation != null && infoLocation.length() > 0) {
						if (headingText != null) {
							headingText.setVisibility(View.VISIBLE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoLocation);
							textView.setVisibility(View.VISIBLE);

							// Restore the previous scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll is applied after the dialog has laid out its
							// text; it runs only when a description is shown.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingText != null) {
							headingText.setVisibility(View.GONE);
						}
						if (lineText != null) {
							lineText.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			break;
			// Live streams fetch server metadata, assets are read through a file descriptor, and
			// anything else is read by URI; each path ends in showTrackInfo or an error task.
			case 3:
				final AudioItem finalItem = trackInfoItem;
				if (finalItem != null) {
					if (finalItem.type.isLiveStream()) {
						final String url = finalItem.uri;
						// A URL equal to metadataError skips the fetch and shows the stream with
						// empty metadata.
						if (isNewBadHtml(url)) {
							trackInfoItem = finalItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio275091ResultListener(this, finalItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{url});
							return;
						}
						showTrackInfo(finalItem, TrackMetadata2.empty());
						return;
					}

					trackInfoItem = finalItem;
					// One listener serves both the asset and the local task.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void progress(TrackMetadata metadata) {
							new Audio275091MetadataCallback(Audio275091.this, finalItem).onMetadata(metadata);
						}

						@Override
						public void canceled() {
						}

						@Override
						public void error(String errorMessage) {
							trackInfoTask = null;
							trackInfoItem = null;
							// Posted so the error task runs on the handler's thread after this
							// callback returns.
							handler.post(new Audio275091ErrorTask(Audio275091.this));
						}

						@Override
						public void done(TrackMetadata2 metadata, String source) {
							showTrackInfo(finalItem, metadata);
						}
					};
					if (finalItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String assetPath = finalItem.uri;
							// Assets sit under the playlist folder when one is set; for example,
							// folder "songs" and URI "a.mp3" give "songs/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch then shows basic info instead.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							// Posted rather than run here, so it runs after onPrepareDialog has
							// returned.
							if (handler != null) {
								handler.post(new Audio275091ShowInfoTask(this, finalItem));
							}
						}
						return;
					}

					// Neither a live stream nor an asset, so the URI is read by the local task.
					LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
					trackInfoTask = localTask;
					localTask.execute(new String[]{finalItem.uri});
					return;
				}

				// Without an item, the progress dialog is removed on the next loop and the failure
				// is recorded.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}

	/**
	 * Clears the request state at once, then on the handler removes the progress dialog, fills the
	 * info fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String combinedDescription = "";
					// Compared by reference with TrackMetadata2.empty(); only other metadata adds
					// the song title and listener lines.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String nl = System.getProperty("line.separator");

						String songTitle = metadata.getSongTitle();
						if (songTitle.length() > 0) {
							infoTitle = item.title + nl + nl + songTitle;
						} else {
							infoTitle = item.title;
						}

						// A non-zero status selects the online text, zero the offline text; the
						// listener and bitrate lines follow, each on its own line.
						if (metadata.status != 0) {
							combinedDescription = getString(R.string.metadata_status_online);
						} else {
							combinedDescription = getString(R.string.metadata_status_offline);
						}

						combinedDescription += nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						combinedDescription += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						combinedDescription += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						combinedDescription += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						infoTitle = item.title;
					}

					// Only live-stream metadata produces these lines; artist, album and genre are
					// left empty, and the description comes from the item.
					infoComment = combinedDescription;

					infoArtist = "";
					infoAlbum = "";
					infoGenre = "";

					infoLocation = item.description;

					// The new dialog starts at the top, and trackInfoReady lets onPrepareDialog
					// fill it.
					trackInfoScrollY = 0;
					trackInfoReady = true;
					showDialog(2);

					// This runs after the listener may already have recorded the URL in
					// metadataError, so a failed fetch is logged with the second label.
					Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/** Forgets the finished request, so cancelling or saving the state finds nothing pending. */
	static void clearTrackInfo(Audio275091 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/** New track info starts at the top of the dialog. */
	static void updateTrackInfoViews(Audio275091 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Drops an info dialog built for an earlier track, so showDialog builds it anew. */
	static void prepareTrackInfoDialog(Audio275091 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Lets code holding an Audio275091 reach the private instance method.
	 */
	static void showTrackInfo(Audio275091 activity, AudioItem item, TrackMetadata2 metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * True for any non-null URL other than metadataError, so a null URL always counts as false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNewBadHtml = false;

		if (url != null && !url.equals(metadataError)) {
			isNewBadHtml = true;
		}

		return isNewBadHtml;
	}

	/**
	 * True while dialog 2 should be showing; saved with the state and cleared when the dialog is
	 * closed with OK or cancelled.
	 */
	boolean trackInfoReady;

	// Synchronises the cache state of the playlist's tracks with the player in the background
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute.
		 */
		Audio275091 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// Read once, since the main thread nulls or replaces these fields while this runs.
			Playlist playlist = owner.playlist;
			AudioCacheService audioCacheService = owner.audioCacheService;
			AudioService audioService = owner.audioService;

			if (playlist != null && audioCacheService != null) {
				// Without storage, every cached flag is cleared; on Wi-Fi, queued items are handed
				// to the download queue.
				boolean checkCache = NetworkState.isStorageAvailable();
				boolean downloadPending = NetworkState.isWifi();

				if (audioService != null) {
					boolean playerIsThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another list, each item is compared with
					// AudioItem.empty() instead of a real track.
					AudioItem playerTrack = playerIsThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean trackIsPlaying = item.isSameAs(playerTrack);

							if (audioCacheService.hasEntry(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									// A cached flag survives only when storage is available and
									// the file still exists.
									if (!(checkCache && owner.isCachedFile(cacheItem.filePath))) {
										audioCacheService.setItemFlag(itemUrl, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkCache && owner.isCachedFile(cacheItem.filePath)) {
										audioCacheService.setItemFlag(itemUrl, true);
									} else {
										audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart only on Wi-Fi, and only for
								// downloadable, non-live items.
								if (downloadPending && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playerIsThisPlaylist || !trackIsPlaying)) {
									audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The row the player is on gets PLAYING, STREAMING or PAUSED from the
							// service's current state.
							if (playerIsThisPlaylist && trackIsPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a player only the cached flags are reconciled; continue skips rows
					// that need no change, so updated reflects real changes.
					int numItems = playlist.size();
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String itemUrl = item.uri;

							if (audioCacheService.hasEntry(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									if (checkCache && owner.isCachedFile(cacheItem.filePath)) {
										continue;
									}

									audioCacheService.setItemFlag(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (checkCache && owner.isCachedFile(cacheItem.filePath)) {
										audioCacheService.setItemFlag(itemUrl, true);
									} else {
										audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			}

			// The result is boxed for onPostExecute.
			return (updated) ? true : false;
		}

		@Override
		protected final void onPostExecute(Object cacheUpdated) {
			// A cancelled task leaves the rows alone, since a newer sync or onStop replaced it.
			if (isCancelled()) {
				return;
			}

			if ((boolean)cacheUpdated) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Dialog handlers
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the collected track info, and closing it clears trackInfoReady. Dialog
		// 3 is the fetch progress; cancelling it stops the task and removes the dialog instead of
		// keeping it.
		switch (id) {
			case 2: // Show track info
				// A new view is inflated each time the dialog is created; prepareTrackInfoDialog
				// removes the dialog so the next showDialog builds it again.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The fourth row holds the genre Audio275091MetadataCallback reads.
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio_track_info_genre);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoReady = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoReady = false;
						}
					})
					.create();
			case 3: // Fetching track info
				// Indeterminate, since the fetch reports no progress fraction.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and forgets its item; with no task
						// running, nothing is done.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
}
