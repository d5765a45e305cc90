/*
 * Drives an audio list screen with a control bar. It shows the tracks of a Playlist in a
 * RecyclerView, plays them through a bound AudioService, and downloads or caches them through an
 * AudioCacheService that is both started and bound. The playlist is either built at once from
 * resource arrays or obtained from the Audio275054_PlaylistManager service through load, expand
 * and save requests, whose results come back as local broadcasts. onStart binds both services and
 * registers four local receivers, and onStop undoes all of it, so service events reach the screen
 * only between those calls. The playlist, audioService and audioCacheService fields are shared by
 * click handlers, the context menu, the receivers and a background CacheRefreshTask that
 * reconciles cache entries with files on disk and with what is playing.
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

public class Audio275054 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this screen shares one gate, and shouldShowAds asks it rather
   * than deciding per instance.
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Set up in onCreate and used without a null check in playTrack, updatePlaybackControls and
	 * the receivers. Its adapter is the AudioListAdapter created in refreshList, and many paths
	 * call notifyDataSetChanged on it so row icons follow playback and cache changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect.
	 * serviceBinding marks that a bind was requested and is cleared only in onStop. onStart checks
	 * both flags so it never issues a second bind while one is pending or done.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. After onStop
	 * unbinds it can therefore still hold the last service object, which onStart's
	 * updatePlaybackControls then reads before the connection is re-established.
	 */
	private AudioService audioService;
  /**
   * Holds the boolean returned by bindService in onStart, so a failed bind leaves it false and the
   * next onStart tries again. onStop and onServiceDisconnected reset it.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private ServiceHelper cacheTracker;
  /**
   * On connection it first calls setCurrentFile on the service, then loadAndMerge with this
   * screen's own cache file, and only then syncCache. This order means the CacheRefreshTask reads
   * the cache after both files have been handled, not before.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get the service object from the binder object returned when
      // we bound to the service.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio275054_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheTracker = null;
    }
  };

	/**
	 * Keeps the custom control-bar background passed to applyThemeColors(int, int), which paints
	 * the music_controls layout with it.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * progressWhenReady records a spinner request made before that item existed. Both are saved
	 * and restored with the instance state, so a rotation during an expansion keeps the spinner.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;

	private MenuItem refreshMenuItem;

  /**
   * True while the track info dialog should be on screen. The dialog's OK and cancel listeners
   * clear it. It is saved across recreation and makes onCreate pass a zero maximum age to
   * loadPlaylist.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Hold the request code (RINGTONE, NOTIFICATION or ALARM) and the track index while the
   * write-settings screen, the rationale dialog or the runtime permission prompt is open. -1 means
   * nothing is pending, and every outcome (granted, denied, cancelled) puts both back to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Only read as the argument to MenuActionHelper.getTitle when the share text built from the
   * playlist or the service comes out empty.
   */
  int currentTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so quickly toggling shuffle or repeat replaces the text on
   * screen instead of queueing a new toast per tap.
   */
  private Toast toast = null;

	/**
	 * Both start as the same translucent white and are recomputed from the toolbar theme in
	 * applyThemeColors(int). activeColor tints the transport controls and an enabled mode icon;
	 * inactiveColor tints a mode icon that is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Gate the ringtone, notification, alarm and share entries of the row context menu and the
	 * share action in the options menu. All of them start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Phase of the pause blink. Each run of the blink Runnable applies it to the current time text
	 * and then flips it.
	 */
	private boolean titleBlinkVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted from the track info
   * callbacks run there, where dialogs may be removed and shown.
   */
  private final Handler handler = new Handler();
	// Toggles the current time text on and off while playback is paused.
	private Blinker blinkTask = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
  /**
   * Contents of the track info dialog. showTrackInfo, TrackInfoListener.progress and
   * TrackInfoFallback fill them, onPrepareDialog renders them, and onSaveInstanceState and
   * onCreate carry them across recreation. trackInfoScrollY is the scroll offset restored in the
   * description section.
   */
  String trackTitle;
  int trackInfoScrollY;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * pendingItem is the track whose info is being fetched and pendingTask is the task fetching it.
   * onPrepareDialog starts a fetch for pendingItem. Both are cleared when the task delivers, fails
   * or is cancelled. pendingItem is saved as a Parcelable so a recreated screen knows a fetch was
   * in progress.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Address whose stream info request returned empty metadata. isNewHtml compares against it so
   * the next request for that address skips the network fetch. Declared volatile so a write made
   * on another thread is visible to the next read.
   */
  volatile String lastBadHtml;
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
   * by onServiceConnected or by refreshList, whichever runs with both a playlist and a service
   * first.
   */
  private int autoPlayTrack = -1;

	private boolean retainingInstance;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved and
   * restored, and it is compared with the no_track string to decide whether an incoming title may
   * overwrite it.
   */
  private String statusText;
  private boolean autoPlayPending;
  /**
   * True when the track list is produced by the playlist manager service, so it must be loaded,
   * expanded and saved through that service. False means onCreate built it directly from resource
   * arrays. It decides the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * At most one refresh runs at a time: syncCache cancels the previous task before starting a new
   * one, and onStop cancels it.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
   * onSaveInstanceState. It stays null until that dialog has been created once.
   */
  private View trackInfoView;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

	/**
	 * Polls the service once per second while playback runs and writes the position to the seek
	 * bar and the current time text. It re-posts itself only while isPlaying() is true, so pausing
	 * or stopping ends the chain. It is posted on seekBar and checks it for null, so clearing
	 * seekBar in onStop also ends it. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
			}
		}
	};

  /**
   * Once bound, this callback refreshes the controls, restarts the blink if our playlist is
   * paused, reconciles the service's playlist with the screen's playlist, and then performs any
   * pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get the service object from the binder object returned when
      // we bound to the service.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updatePlaybackControls();

      if (audioService != null) {
        if (isPlayingCurrentPlaylist()) {
          AudioService.PlaybackState currentState = audioService.getState();
          if (currentState == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes over the screen's playlist, with the retry count reset
        // and auto-play off, so a later play request has something to play.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else {
          // When both describe the same playlist, the screen adopts the service's object instead,
          // keeping the service's current index and shuffle order, and points the adapter at it. A
          // different playlist in the service is left untouched.
          boolean sameFolder = playlist.isSamePlaylist(servicePlaylist);
          if (sameFolder) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // An explicit AutoPlayTrack index wins over autoPlayPending, which starts at index 0. Both
        // flags are cleared after use so a later reconnect does not restart playback.
        if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
					playTrack(0);
          autoPlayPending = false;
        }
      }

      // The icons follow the modes saved in preferences, not the modes the service reports.
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  //region MivorioActivity overrides

	@Override
	public void refreshAds()
	{
		// After the base refresh, loads content ads into contentAdLayout, the same container
		// onCreate fills.
		super.refreshAds();

		LinearLayout contentAdLayout;
		contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	protected boolean shouldShowAds()
	{
    return adGate.isEnabled(this, "none");
	}

	@Override
	protected void applyThemeColors(int backgroundColor, int textColor) {
    // COLOR_NOT_SET is -1, which is also the int value of opaque white (0xFFFFFFFF). An opaque
    // white background is therefore treated as not set and leaves the control bar's background
    // unchanged.
    if (backgroundColor != COLOR_NOT_SET) {
      toolbarColor = backgroundColor;

      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }

		// Update the theme colors.
		applyThemeColors(textColor);
	}

	@Override
	public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentLayout() {
		// Layout...
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
    return getString(R.string.Audio275054_activity_title);
	}

	//endregion

  @Override
  public void onCreate(Bundle savedInstanceState) {
		// Setup order: start the broadcast manager, inflate the control bar, wire the buttons and
		// list, restore saved state, read the auto-play extra, obtain a playlist or wait for one,
		// then apply theme colors once every control view exists.
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every local receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio275054_activity_title);

    // With NO_ID as the inflated id, the root of music_controls keeps whatever id its own layout
    // gives it instead of being renamed to the stub's id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // All transport and mode buttons share this activity as their listener, and onClick dispatches
    // on the view id. Missing buttons are skipped so other layouts can omit them.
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row updates do not change the RecyclerView's own size, so a fixed size lets it skip
    // re-measuring itself on each notifyDataSetChanged.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Each key read here must match the key written in onSaveInstanceState, including
		// LastBad7Html. A missing pendingItem restores as null and leaves gettingTrackInfo false.
		if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = pendingItem != null;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the control bar title to the text it showed before recreation.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreating the screen after a rotation
    // does not start the same track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Three cases. If the manager is idle and the list is expandable, the saved JSON is loaded. If
    // the manager is idle and the list is not expandable, it is built directly from resources. If
    // the manager is busy, the screen waits for its broadcast, recomputes the flag only on a fresh
    // start and shows the spinner if an expansion is running.
    if (!Audio275054_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio275054_track_types, R.array.Audio275054_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Passes a maximum age of 0 instead of one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms)
        // when recreating with the track info dialog showing or being fetched.
        long maxAge = showingTrackInfo || gettingTrackInfo
            ? 0
            : ONE_DAY_MILLIS;
        loadPlaylist(maxAge);

      } else {
        // Builds the same kind of playlist expandPlaylist hands to the manager: same path,
        // automatic expansion, saved shuffle and repeat modes, and this class as owner.
        // refreshList then binds it to the list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio275054/playlist_759186_712412_275054";
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio275054_track_files,
            R.array.Audio275054_track_titles, R.array.Audio275054_track_descriptions,
            R.array.Audio275054_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        trackBuilder.ownerClass = this.getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // No saved state, so check whether the playlist can be expanded.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio275054_track_types, R.array.Audio275054_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio275054_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentLayout);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

		// Run last so every control inflated above receives the theme-derived colors.
		applyThemeColors(COLOR_NOT_SET);
  }

  @Override
  protected void onStart() {
    // onStart binds the audio service, starts and binds the cache service, and registers the
    // cache, audio, ringtone and playlist-manager receivers. Each registration is guarded by a
    // null check and onStop nulls each receiver, so a receiver is never registered twice.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the service if it is not running. serviceBinding stays true until
    // onStop, which keeps a second bind from being issued here.
    if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this,
          AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Started as well as bound, so a download outlives this screen's stop.
      Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
          AudioCacheService.class);
      startService(cacheIntent);
      cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Status changes, cache file loads and errors from the cache service all arrive here and make
    // AudioCacheServiceReceiver redraw the rows.
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }

    if (audioServiceReceiver == null) {
      // Playback state, now-playing text, position, track change and error events from
      // AudioService. AudioServiceReceiver ignores all of them unless the service is playing this
      // screen's playlist.
      IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Outcomes of the load, expand and save requests sent to Audio275054_PlaylistManager. A new
      // playlist reaches this screen only through this receiver once the manager path is used.
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes the controls from whatever audioService currently holds, which after a restart can
    // be the object from before onStop.
    updatePlaybackControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();

      PlaylistStatus status = Audio275054_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLIS);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the activity is being kept across a configuration change. onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
	protected void onPause()
	{
    // Saves the first fully visible row, the player state and the current index to the activity's
    // preferences before the screen loses focus.
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  protected void onStop()
	{
    // Order matters. The playlist is saved first, and only when the manager is neither saving nor
    // expanding, so an in-flight expansion is not overwritten. The cache task is cancelled, both
    // services are unbound, all receivers are unregistered, and the view references are dropped.
    super.onStop();

    if (playlistExpandable && !Audio275054_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // Both flags are checked because a bind requested in onStart may not have connected yet, and
    // that connection must still be released.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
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

    // Clearing seekBar stops the progressUpdater chain. Clearing trackTitleView makes the next
    // updatePlaybackControls take the service's now-playing text again.
    trackTitleView = null;
    seekBar = null;

		// Removes the spinner from the refresh item and stops the pause blink, leaving the time
		// text visible.
		hideRefreshProgress();
		resetTitleBlink();
	}

  @Override
	protected void onResume()
	{
    super.onResume();
  }

  @Override
  protected void onDestroy()
	{
    // Cancelling the fetch keeps its callbacks from showing or removing dialogs after the activity
    // is gone.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    getEventName();
    getString(R.string.Audio275054_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio275054");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && hasPhoneService()) {
      menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
    // A downloadable track offers what its cache state allows: cancel while it downloads,
    // the player's controls while it is the current track, else play/delete or download.
    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
      // An unbound cache service yields CacheItem.empty(), so the entries below are then chosen
      // from that item's fields.
      CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
      boolean current = audioService != null
          && playlist.isSamePlaylist(audioService.getPlaylist())
          && playlist.isCurrentIndex(position);
      // The checks run in priority order: queued or downloading, then the current track playing or
      // paused, then cached, then not cached. For example, a cached track that is the paused
      // current track offers Resume, Stop and Rewind, not Play and Delete.
      if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
      } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
        if (audioService.isPaused()) {
          menu.add(MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_resume);
        } else {
          menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
      } else if (cacheItem.cached) {
        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        menu.add(MENU_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
      } else {
        menu.add(MENU_GROUP_PLAY_AFTER_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
      }
    }
  }

  @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu. -1 means the item
		// did not come from a row, so it goes to the base class.
		int position = item.getItemId();
    if (position == -1) { // Likely didn't long click on anything.
      return super.onContextItemSelected(item);
    }

		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
						// Set before showDialog, because onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads pendingItem to choose and start the
						// fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
          }
				}
				break;
			}

			case MENU_GROUP_RINGTONE: {
        // Setting a sound takes two grants: write-settings access first (checked on API 23 and
        // later), then storage permission, and only then setAsSound. Without the first, the
        // write-settings screen is offered and onActivityResult resumes the chain.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST_CODE, position);
          } else {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
          }
        }
				break;
			}

			case MENU_GROUP_NOTIFICATION: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
          }
        }
				break;
			}

			case MENU_GROUP_ALARM: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST_CODE, position);
          } else {
            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
          }
        }
				break;
			}

  		case MENU_GROUP_SHARE: {
        if (shareMenuEnabled) {
          Intent sendIntent = null;

          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // buildNowPlayingText returns text already wrapped in listening_to, or an empty
              // string, in which case the share falls back to the title MenuActionHelper gives for
              // currentTrack.
              String trackTitle = buildNowPlayingText(audioItem);
              if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, MenuActionHelper.getTitle(this, currentTrack));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
  		}

      case MENU_GROUP_PLAY_AFTER_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents that
            // differ only in extras are otherwise matched to an existing one, and with flags 0 the
            // existing one keeps its old extras, so one download would fire another download's
            // play request.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                Audio275054_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
            }
            // A nested PendingIntent that makes the manager load the saved playlist JSON. It
            // travels with the play request so the service can fire it.
            Intent loadIntent = Audio275054_PlaylistManager.createLoadIntent(this, "Audio275054_playlist.json");
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }

            // The bound service is called directly, with autoplay on. When it is not bound, the
            // same URI, autoplay flag and play intent go in a DOWNLOAD intent through
            // startService, which also starts the service.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }

            getEventName();
            getString(R.string.Audio275054_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio275054");
          }
        }
        break;
      }

      // Queues the download without an autoplay intent, either by a direct call or by a DOWNLOAD
      // intent with AUTOPLAY false.
      case MENU_GROUP_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
			}

      case MENU_GROUP_CANCEL_DOWNLOAD: {
        // Cancelling works only through a bound cache service. When it is unbound the selection
        // does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_NOW: {
				// Play.
				playTrack(position);
        getEventName();
				getString(R.string.Audio275054_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275054");
        break;
			}

			case MENU_GROUP_PAUSE: {
        // The pause is sent only when this row is the current track of the playlist the service is
        // playing. The retry count and auto-play are reset first so the service does not resume on
        // its own.
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
			}

			case MENU_GROUP_STOP: {
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
        }
				break;
			}

			// For the current track, the service seeks to 0 and the saved progress is cleared. For
			// any other row, only the saved progress is cleared, which needs a bound cache
			// service. The rows are redrawn only when one of these happened.
			case MENU_GROUP_RESET_POSITION: {
        if (audioService != null && playlist != null) {
          boolean shouldRefresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					  audioService.retryCount = 0;
					  audioService.setAutoPlay(false);
					  audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            }
            shouldRefresh = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
              shouldRefresh = true;
            }
          }

          if (shouldRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      // Deletes the cached file either directly or, when the cache service is unbound, through a
      // DELETE intent that starts it.
      case MENU_GROUP_DELETE_CACHE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
		}

		// Every handled group reports the selection as consumed. Unknown groups already returned
		// the base class result.
		return true;
	}

	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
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
			// Kept so showRefreshProgress and hideRefreshProgress can swap the spinner in and out.
			// Null means the menu has no refresh item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// changedSettings means the item was handled here. Anything else, including both shuffle
		// items and the repeat items when there is no playlist, also goes to the base class, whose
		// answer is returned. For example, shuffle_mode_on sets SHUFFLE and then returns
		// super.onOptionsItemSelected(item).
		boolean changedSettings = false;
		switch (item.getItemId()) {
			case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        changedSettings = true;
				break;
			}

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        changedSettings = true;
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          changedSettings = true;
        }
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          changedSettings = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          changedSettings = true;
        }
        break;
      }

      case R.id.refresh: {
				saveListPosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio275054_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio275054");
        Analytics.trackEvent("Audio", "Refresh", null);
        changedSettings = true;
        break;
      }

			case R.id.share: {
				// Share text sources in order. A prepared service gives its now-playing text
				// (unless it is the no_track string) plus the URI of a link item. Otherwise the
				// playlist's current item is used. Otherwise the currentTrack fallback applies.
				// For example, now playing "Song" on a link item gives the listening_to text for
				// "Song", a space, and the URI.
				String trackTitle = "";
        if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to, nowPlaying);
					}
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.isLink()) {
            if (trackTitle.length() > 0) {
              trackTitle += " ";
            }
            trackTitle += playingItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackTitle = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (trackTitle.length() == 0) {
          trackTitle = getString(R.string.listening_to, MenuActionHelper.getTitle(this, currentTrack));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(sendIntent);

        changedSettings = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      default: {
        break;
      }
		}

		if (!changedSettings) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
		}

	  return changedSettings;
	}

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Runs on every showDialog. Each optional section (artist, album, year, stream info,
    // description) has a heading, a line and a text, all shown when its value is non-empty and all
    // set to GONE otherwise, so an earlier track's sections do not linger.
    if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String title = trackTitle;
          // A null or empty title shows the track_has_no_title string instead of a blank header.
          if (title == null || title.length() <= 0) {
            title = getString(R.string.track_has_no_title);
          }

          titleTextView.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted rather than done at once, so it runs after the newly set
              // description has been laid out and the offset can be reached. It is restored only
              // when a description is shown.
              scrollView.post(new Runnable() {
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
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the item. A live stream fetches its metadata unless its address
			// is lastBadHtml, in which case the dialog shows at once with empty metadata. An asset
			// is read through its file descriptor, and anything else goes to LocalTrackInfoTask by
			// URI.
			final AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        TrackInfoTask.Listener callback;

        if (audioItem.type.isLiveStream()) {
          if (isNewHtml(audioItem.uri)) {
            pendingItem = audioItem;
            callback = new TrackInfoListener(audioItem);

            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
            pendingTask = metadataFetchTask;
            metadataFetchTask.execute(new String[] { audioItem.uri });

          } else {
            showTrackInfo(audioItem, TrackMetadata2.empty());
          }
        } else {
          pendingItem = audioItem;
          callback = new TrackInfoListener(audioItem);

          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;

            try {
              String fileUri = audioItem.uri;
              // The asset path is prefixed with the playlist folder when there is one. For
              // example, folder "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
              // folder gives "a.mp3".
              String mediaFolder = playlist != null ? playlist.folder : null;
              String filePath = mediaFolder != null && !"".equals(mediaFolder)
                  ? mediaFolder + "/" + fileUri
                  : fileUri;

              AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
              assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFallback(audioItem));
              }
            }

          } else {
            LocalTrackInfoTask localTrackTask = new LocalTrackInfoTask(callback);
            pendingTask = localTrackTask;
            localTrackTask.execute(new String[] { audioItem.uri });
          }
        }
      } else {
				// Without an item there is nothing to fetch, so the progress dialog removes itself
				// on a later handler turn, after it has finished preparing.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		  }
		}
  }

	@Override
  protected Dialog onCreateDialog(int id)
	{
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
				};

				DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
				};

				dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.audio_context_menu_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, handleClick)
				.setOnCancelListener(handleCancel)
				.create();
				break;
			}
      case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and clears its state.
						// When no task is pending, the dialog is only cancelled and is not
						// removed.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};

				progressDialog.setOnCancelListener(handleCancel);

        dialog = progressDialog;
				break;
			}
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code says which sound to set, and pendingPermissionTrack says which track.
		// The pending pair is cleared after any result, including a denial, so a stale track is
		// never used later.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the grantResults array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// WRITE_EXTERNAL_STORAGE permission was granted, set the ringtone.
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the grantResults array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// WRITE_EXTERNAL_STORAGE permission was granted, set the notification sound.
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the grantResults array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// WRITE_EXTERNAL_STORAGE permission was granted, set the alarm sound.
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
	}

	/**
	 * Gives "audio_event": "Audio" lower-cased plus the "_event" suffix.
	 */
	private static String getEventName()
	{
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }

    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  //region Private support methods

  private void showTrackInfo(AudioItem audioItem, TrackMetadata2 metadata)
	{
    // Clears the pending fetch, then posts the dialog swap to the handler, so the progress dialog
    // is removed and the info dialog shown on the handler's thread.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      final AudioItem item = audioItem;
      final TrackMetadata2 info = metadata;
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Empty metadata is recognised by identity with TrackMetadata2.empty(). With real
          // metadata, the song title joins the item title after two line separators. For example,
          // item "Radio" and song "Tune" give "Radio", a blank line, then "Tune". The stream info
          // lines hold status, listeners, peaks, maximum and bitrate.
          if (info != null && info != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
						trackTitle = info.getSongTitle().length() > 0
								? item.title + separator + separator + info.getSongTitle()
								: item.title;
            String metaData = getString(info.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
            trackShoutcast = metaData;
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }

          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The label is worked out after done() may have recorded the address as bad, so an empty
          // result reports the invalid label.
          Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" :
            "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Receives what a track info task read: a stream's 7.html figures through done(), the tags of
   * an asset or file through progress().
   */
  final class TrackInfoListener implements TrackInfoTask.Listener {
    final AudioItem item;

    TrackInfoListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void done(TrackMetadata2 metadata, String html) {
      // An empty result marks the address as bad, so the next request skips the fetch.
      if (metadata == TrackMetadata2.empty()) {
        lastBadHtml = html;
      }
      showTrackInfo(item, metadata);
    }

    @Override
    public final void progress(TrackMetadata trackmetadata) {
      // Unlike done(), this path swaps the dialogs directly instead of posting through the
      // handler. A null tag result leaves artist, album and year empty.
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      pendingTask = null;
      pendingItem = null;
      trackTitle = item.title;
      if (trackmetadata != null) {
        trackArtist = trackmetadata.artist;
        trackAlbum = trackmetadata.album;
        trackYear = trackmetadata.year;
      }
      else {
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
      }
      trackShoutcast = "";
      trackDescription = item.description;
      showingTrackInfo = true;
      showDialog(DIALOG_TRACK_INFO);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public void canceled() {
    }

    @Override
    public final void error(String errorMessage) {
      // On failure the fetch state is cleared, the progress dialog is removed and a toast reports
      // the error. No info dialog is shown.
      pendingTask = null;
      pendingItem = null;
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(Audio275054.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shows the info dialog with only the item's title and description when an asset could not be
   * opened. It is posted through the handler from onPrepareDialog.
   */
  final class TrackInfoFallback implements Runnable {
    final AudioItem item;

    TrackInfoFallback(AudioItem item) {
      this.item = item;
    }

    @Override
    public final void run() {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      trackTitle = item.title;
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackShoutcast = "";
      trackDescription = item.description;
      showingTrackInfo = true;
      showDialog(DIALOG_TRACK_INFO);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
  }

  private boolean isNewHtml(String address) {
    // A null address never counts as new. For example, with lastBadHtml "x", the address "x"
    // returns false and any other address returns true.
    return address != null && !address.equals(lastBadHtml);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int iconId = R.drawable.ic_shuffle_black_24dp;

			int color = inactiveColor;
			switch (shuffleMode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(iconId));
          color = inactiveColor;
          break;
        }

        case SHUFFLE: {
          color = activeColor;
          break;
        }

				default: {
          imageButton.setImageDrawable(getResources().getDrawable(iconId));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
			}
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so loadShuffleMode returns the new mode straight away, as
		// onClick's toggle depends on.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SETTING_SHUFFLE_MODE, shuffleMode.name());
        editor.commit();
      }
		}

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

	private Playlist.ShuffleMode loadShuffleMode() {
		// The stored mode name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for
		// a name that is not an enum constant. The playlist and service fallbacks are used only
		// when no preferences are available.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
      String savedMode = prefs.getString(SETTING_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one drawable, OFF and ALL_TRACKS the plain one. The
		// colorPrimary filter set for ALL_TRACKS is replaced by the SRC_IN filter after the
		// switch, so the final tint there is activeColor.
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			int color;
			switch (repeatMode) {
        case OFF: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }

        case ONE_TRACK: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }

        case ALL_TRACKS: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }

				default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
			}
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

  private Playlist.RepeatMode loadRepeatMode() {
		// The stored name defaults to OFF. The playlist and service are consulted only when no
		// preferences are available.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
      String savedMode = prefs.getString(SETTING_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(savedMode);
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
	  if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SETTING_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
		}

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void showToast(String text) {
    // Empty or null text shows nothing. The Toast is created once and its text replaced on later
    // calls.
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

	private SharedPreferences getPrefs()
	{
    return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
	}

  @Override
  public void onClick(View v) {
    if (v != null) {
      int vid = v.getId();
      // Play hands the screen's playlist to the service and starts the playlist's current index,
      // or 0 when there is no playlist.
      if (vid == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
          startService(startIntent);

          getEventName();
          getString(R.string.Audio275054_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio275054");
        }
      } else if (vid == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (vid == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (vid == R.id.prev) {
        // Previous and next go to the service only when it holds this playlist. Otherwise only the
        // screen's cursor moves and the rows are redrawn, with no playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (vid == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (vid == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK, then
        // ALL_TRACKS, then OFF, each with a toast naming the new mode.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (vid == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }

          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }

          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }

          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * Starts a CacheRefreshTask in place of one still running, so the latest list and cache are read.
   */
  private void syncCache() {
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
    }
    cacheRefreshTask = new CacheRefreshTask();
    // Set before execute, because doInBackground reads the activity's playlist and service fields
    // through this reference.
    cacheRefreshTask.activity = this;
    cacheRefreshTask.execute();
  }

	private boolean isPlayingCurrentPlaylist() {
		// Compares playlists with isSamePlaylist rather than by identity, and does not check
		// whether anything is playing.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshList()
	{
		if (recyclerView == null) {
			// Playlist object exists but list not ready.
			return;
		}
    if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter =
          new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275054);
			recyclerView.setAdapter(adapter);

    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on another playlist, so it
      // never interrupts current playback. The request is cleared either way. For example, a
      // service playing another playlist leaves both flags cleared and plays nothing.
      if (autoPlayTrack >= 0) {
        boolean sameFolder = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameFolder)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean sameFolder = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameFolder)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
		}
	}

  private void saveListPosition()
	{
    if (layoutManager != null) {
      // The first fully visible row is saved, and NO_POSITION (-1) becomes 0 so refreshList always
      // scrolls to a valid row.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
			}
		}
	}

  // Matches the new playlist's current track to what the service is playing, then hands it to the service.
  private void setPlaylistIndex(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // The service holding our very playlist needs no index search. One that is not the same
        // playlist as the new one leaves the service alone and returns early, without handing the
        // new playlist over.
        Playlist.checkState();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points, in the new playlist, at the item
          // being played.
          // Otherwise the new playlist is searched for that item, first by identity, then by URI.
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
        // The player state is copied from the service whenever the service holds any playlist,
        // including when it holds the screen's own playlist object.
        newPlaylist.playerState = audioService.getState();
      }
      // The handover also happens when the service had no playlist at all, so the new list reaches
      // an idle service.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

	private void playTrack(int trackIndex)
	{
    if (playlist != null) {
		  playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null
        ? adapter.getItem(trackIndex)
        : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
      startService(startIntent);
      // Clearing the title view forces updatePlaybackControls to take the new track's now-playing
      // text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackControls();
      }
    }
	}

	private void updatePlaybackControls()
	{
		// The seek bar is looked up on every call, which re-creates the reference onStop cleared.
		// When the service is not on this playlist, every control resets to zero and no_track.
		// Otherwise, once prepared, its maximum is the track duration.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
				seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title view has been found yet or
          // the current status is empty or no_track, so an error message or state text is not
          // overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
					}

          String positionText;
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);

          int duration = audioService.getDuration();
					positionText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(positionText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
        } else {
					seekBar.setProgress(0);
				}
      	// A new listener is attached on every call. Dragging seeks the service only while it plays
      	// this playlist, and the time text follows the drag either way.
      	SeekBar.OnSeekBarChangeListener changeListener =
          new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				};
				seekBar.setOnSeekBarChangeListener(changeListener);
        updatePlayPauseButtons(audioService.isPlaying());
      }
		}
	}

	private void expandPlaylist()
	{
		Intent startIntent = new Intent("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio275054_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio275054/playlist_759186_712412_275054";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClass = this.getClass().getName();
    Audio275054_PlaylistManager.setCurrentPlaylist(builder.build());

		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio275054_track_files);
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio275054_track_titles);
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio275054_track_descriptions);
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio275054_track_types);
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
        "Audio275054_playlist.json");
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		showRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent startIntent = new Intent("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.action.LOAD", null,
        this, Audio275054_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
        "Audio275054_playlist.json");
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
		startService(startIntent);
	}

  private void savePlaylist()
	{
		Intent startIntent = new Intent("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.action.SAVE", null,
        this, Audio275054_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
        "Audio275054_playlist.json");
    Audio275054_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

  private void setAsSound(int index, int ringtoneType) {
    // External storage must be mounted and the track must not be a live stream. A ringtone
    // additionally needs a phone-capable device, while notification and alarm sounds do not. The
    // item, folder and type go to SetRingtoneService, whose outcome is broadcast back to
    // SetRingtoneReceiver.
    boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!mediaMounted) {
			Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
          soundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
            return;
          }

          boolean hasPhoneService = hasPhoneService();
          if (hasPhoneService
              || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(setRingtoneIntent);
            return;
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
        }
				// Reached when the index is outside the playlist or the item is null.
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    }
  }

  private String soundTypeName(int ringtoneType) {
    // Only the three RingtoneManager types used here are accepted. Any other value throws
    // IllegalArgumentException.
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return getString(stringId);
  }

  private void applyThemeColors(int customActiveColor) {
    // activeColor comes from the toolbar theme's text color unless a custom color is given. If the
    // theme attribute does not resolve (id 0), activeColor keeps its previous value and
    // inactiveColor equals it. The shuffle and repeat icons get the inactive tint until
    // updateShuffleIcon or updateRepeatIcon recolors them.
    if (customActiveColor == COLOR_NOT_SET) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
      }
    } else {
      activeColor = customActiveColor;
    }

    inactiveColor = activeColor;

    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeResId), activeColor);
    }

    ImageView imageViewWithColor = (ImageView) findViewById(R.id.play);
    if (imageViewWithColor != null) {
      imageViewWithColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageViewWithColor = (ImageView) findViewById(R.id.pause);
    if (imageViewWithColor != null) {
      imageViewWithColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textViewWithColor = (TextView) findViewById(R.id.track_title);
    if (textViewWithColor != null) {
      textViewWithColor.setTextColor(activeColor);
    }

    textViewWithColor = (TextView) findViewById(R.id.time_current);
    if (textViewWithColor != null) {
      textViewWithColor.setTextColor(activeColor);
    }

    imageViewWithColor = (ImageView) findViewById(R.id.prev);
    if (imageViewWithColor != null) {
      imageViewWithColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageViewWithColor = (ImageView) findViewById(R.id.next);
    if (imageViewWithColor != null) {
      imageViewWithColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageViewWithColor = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageViewWithColor != null) {
      imageViewWithColor.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageViewWithColor = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageViewWithColor != null) {
      imageViewWithColor.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textViewWithColor = (TextView) findViewById(R.id.time_total);
    if (textViewWithColor != null) {
      textViewWithColor.setTextColor(activeColor);
    }
  }

  private void setCurrentTimeText(String currentTimeText) {
    // Looks the view up on first use and then reuses the reference. When the layout has no such
    // view, the text is dropped.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  private void setTotalTimeText(String totalTimeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of play and pause is visible. Pause shows only when playing is true and the
    // service holds this playlist, so a service playing another playlist still shows play here.
    boolean showPauseButton = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

	private void resetTitleBlink() {
		// Stops the blink and forces the time text visible, since the blink may have left it
		// hidden. If the time view was never found, nothing is stopped.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

  private boolean hasPhoneService() {
    // A device without a TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as
    // on a device with no telephony, returns false.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23 (M). On earlier versions write access is
    // assumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
    // The request code doubles as the runtime permission request code, so
    // onRequestPermissionsResult can map the answer back to a sound type. If the permission is
    // already granted, the sound is set at once and the pending pair cleared.
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackIndex;
    int permissionCheck =
        ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_PERMISSION_REQUEST_CODE:
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_PERMISSION_REQUEST_CODE:
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    } else {
      // Check whether the user has already denied the permission once.
      boolean showRationale =
          ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);

      // After an earlier denial, a confirm dialog explains the need first. Its OK button requests
      // the permission using the pending type held at that moment, and Cancel or dismissal clear
      // the pending pair.
      if (showRationale) {
        // Explain why the permission is needed before asking again.
        int messageResId = R.string.file_save_permission_request;
        DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio275054.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };

        showConfirmDialog(getString(messageResId), handleClick, handleCancel);

      } else {
        // Simply not set yet, ask for permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // Stores the pending pair, then offers the system write-settings screen for this package. The
    // answer returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, and Cancel or
    // dismissal clear the pair.
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackIndex;

    int messageResId = R.string.write_settings_permission_request;
    DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };

    showConfirmDialog(getString(messageResId), handleClick, handleCancel);
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener handleClick,
      DialogInterface.OnCancelListener handleCancel) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, handleClick)
        .setNegativeButton(android.R.string.cancel, handleClick)
        .setOnCancelListener(handleCancel)
        .create()
        .show();
  }

  // Shows the progress on the refresh action, or defers it until the menu item exists.
  private void showRefreshProgress()
  {
		if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
      progressWhenReady = false;
    } else {
			progressWhenReady = true;
    }
  }

  private void hideRefreshProgress()
  {
		if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
		progressWhenReady = false;
  }

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the saved state and later
		// comparisons still see the latest text.
		statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

	/**
	 * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", followed
	 * by the URI when it is shareable. An item with no title uses its URI alone. A non-empty result
	 * is wrapped in the listening_to string; an empty one lets callers fall back.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        trackTitle = title;

        // Only the present parts go in the parentheses, joined by ", ". For example, title "Song"
        // with no artist, album "Live" and year "1999" gives "Song (Live, 1999)". With none of the
        // three parts, no parentheses are added.
        if (hasArtist || hasAlbum || hasYear) {
          trackTitle += " (";
          if (hasArtist) {
            trackTitle += artist;
            if (hasAlbum) {
              trackTitle += ", " + album;
            }
            if (hasYear) {
              trackTitle += ", " + year;
            }
          } else if (hasAlbum) {
            trackTitle += album;
            if (hasYear) {
              trackTitle += ", " + year;
            }
          } else if (hasYear) {
            trackTitle += year;
          }

          trackTitle += ")";
        }
        if (audioItem.isLink()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += audioItem.uri;
        }
			} else {
        // Without a title, the URI alone is used, whether or not the item is a link. A null or
        // empty URI leaves the text empty.
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          trackTitle = audioItem.uri;
				}
			}
    }

    return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
  }

	//endregion

	//region Classes

  public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every event is ignored unless the service holds this screen's playlist. A state change
		 * updates the controls for Preparing, Playing, Paused or Stopped and then redraws the rows
		 * so their playback icons follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
        intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Preparing: {
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
							setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }

          case Playing: {
            updatePlaybackControls();
            updatePlayPauseButtons(true);
						resetTitleBlink();
            break;
          }

          case Paused: {
            updatePlayPauseButtons(false);
          	if (blinkTask != null) {
            	blinkTask.start();
          	}
            break;
          }

          case Stopped: {
            // The seek bar may have been cleared in onStop, so it is looked up again before being
            // reset to 0.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
						resetTitleBlink();
						// On stop the title is cleared to an empty string, unless it already shows
						// no_track or is null.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            	setTrackTitle("");
						}
            break;
          }

          default: {
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }


			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar reference exists, that is after
				// updatePlaybackControls has run in this start cycle.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

      } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. A real title arriving while the service is
				// stopped is blanked, unless the screen already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);

      } else if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Installs the manager's playlist on load or expansion, starts an expansion when nothing
		 * could be loaded, and hides the spinner when an expansion ends or fails.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameFolder is computed before the field is replaced, so it compares the service
				// with the old playlist. A service with no playlist counts as the same, so it is
				// handed the new list.
				boolean sameFolder = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist pl = Audio275054_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The saved modes are applied first, then the service's current track is matched in the
          // new list, the rows are redrawn, the cache is resynced and the list is saved back
          // through the manager.
          setPlaylistIndex(playlist);
          refreshList();
          syncCache();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          savePlaylist();
          if (sameFolder) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlaybackControls();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlaybackState currentState = audioService.getState();
              if (currentState == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                  blinkTask.start();
                }
              }
            }
          }
        }

      } else if ("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();

      } else if ("com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same installation steps as a load, but without saving, because the expand request
        // already asked for a save. The spinner is hidden even when the manager has no playlist.
        boolean sameFolder = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist pl = Audio275054_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistIndex(playlist);

          refreshList();
          syncCache();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (sameFolder) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshProgress();

      } else if (!"com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev712412.app759186.Audio275054.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
    	String action = intent.getAction();
			if (!"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  /**
   * Runs on a background thread and reads the activity's fields through activity. Each cache entry
   * in the playlist is checked against its file on disk and against what the service plays. The
   * result is a Boolean saying whether any entry changed, and onPostExecute redraws the rows only
   * then and only if not cancelled.
   */
  final class CacheRefreshTask extends AsyncTask {
		Audio275054 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			AudioCacheService cacheRef = activity.audioCacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && cacheRef != null) {
				// The online state decides whether queued downloads are sent to the cache service
				// again during this pass.
				boolean dataActive = NetworkState.isOnline();
        if (audioService != null) {
          boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, each row is compared with AudioItem.empty()
          // instead of the service's item.
          AudioItem playingItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();
					// The loop checks isCancelled before each item, so a cancel from syncCache or
					// onStop ends the pass early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String address = audioItem.uri;
              boolean currentItem = audioItem.isSameAs(playingItem);
              if (cacheRef.hasEntry(address)) {
                CacheItem cacheItem = cacheRef.getCacheItem(address);
								// A pinned entry stays cached only while its cache file exists and
								// is named. Otherwise it is marked not cached.
								if (cacheItem.cached) {
									// Pinned.
									boolean validCacheItem = cacheRef != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(cacheItem.filePath).exists();
									if (!validCacheItem) {
                    cacheRef.setItemFlag(address, false);
										changed = true;
									}
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded entry becomes cached when its file is there; otherwise it
                  // drops back to NONE. Either way the list needs redrawing.
                  boolean validCacheItem = cacheRef != null
                      && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                      && new File(cacheItem.filePath).exists();
									if (validCacheItem) {
                    cacheRef.setItemFlag(address, true);
                  } else {
                    cacheRef.setItemStatus(address, CacheItem.CacheState.NONE);
                  }
									changed = true;
								}

                CacheItem.CacheState state = cacheItem.state;
								// A queued entry is re-enqueued only while online and only for a
								// downloadable item that is not a live stream.
								if (dataActive && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    cacheRef.enqueueDownload(audioItem.uri);
                  }
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylist || !currentItem) {
										cacheRef.setItemStatus(address, CacheItem.CacheState.STOPPED);
										changed = true;
                  }
                }
              }

              // The current row is marked from the service's live state even when it had no cache
              // entry. A stopped service leaves its mark unchanged.
              if (currentPlaylist && currentItem) {
                // Update the playing/streaming icon.
								if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheRef.setItemStatus(address, CacheItem.CacheState.STREAMING);
                  } else {
                    cacheRef.setItemStatus(address, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (audioService.isPaused()) {
                  cacheRef.setItemStatus(address, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service, only the file checks run, and playback marks are left
          // alone.
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String address = audioItem.uri;
              if (cacheRef.hasEntry(address)) {
								CacheItem cacheItem = cacheRef.getCacheItem(address);
                if (cacheItem.cached) {
									// Pinned.
                  boolean validCacheItem = cacheRef != null
                      && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                      && new File(cacheItem.filePath).exists();
									if (!validCacheItem) {
                    cacheRef.setItemFlag(address, false);
                    changed = true;
                  }
                } else {
                  // Entries that are neither pinned nor downloaded need no file check and are
                  // skipped.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean validCacheItem = cacheRef != null
                      && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                      && new File(cacheItem.filePath).exists();

									if (validCacheItem) {
                    cacheRef.setItemFlag(address, true);
                  } else {
                    cacheRef.setItemStatus(address, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
			} else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground. A cancelled task or an unchanged
			// cache causes no redraw.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Do nothing.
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
        if (message == null && file != null && file.length() > 0) {
          message = getString(R.string.audio_cache_download_failed, file);
        }
        if (message != null) {
          Toast.makeText(Audio275054.this, message, Toast.LENGTH_LONG).show();
        }
      }
      if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  //endregion

  //region Constants

  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids of the managed dialogs used with showDialog, removeDialog, onCreateDialog and
   * onPrepareDialog.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Runtime permission request codes, also stored in pendingPermissionType to say which sound is
   * being set. Their values 1 to 3 coincide with the ringtone, notification and alarm menu groups,
   * but the two sets are used separately.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
  /**
   * Request code for startActivityForResult on the write-settings screen, checked in
   * onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Marks a color as not given. Because it is -1, it cannot be told apart from opaque white.
   */
  private static final int COLOR_NOT_SET = -1;
  private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

  /**
   * Preference keys for the shuffle and repeat modes, stored as enum names in the file from
   * getPrefs.
   */
  private final static String SETTING_SHUFFLE_MODE = "PLAYLIST_MODE";
  private final static String SETTING_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Context menu group ids, each naming an action. The item id of every entry carries the row
   * position instead.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_NOW = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_POSITION = 18;
  private static final int MENU_GROUP_DELETE_CACHE = 19;

  //endregion
}
