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
 * The activity is its own click, context-menu and item-click listener, and it passes itself three
 * times to the AudioListAdapter constructor. Most state lives in fields shared by lifecycle
 * callbacks, broadcast receivers, service connections and the two background task kinds: playlist,
 * audioService and audioCacheService are read everywhere and replaced by receivers and
 * connections. Each handler therefore checks for null instead of assuming an order of arrival
 * between the service connection and the playlist broadcasts.
 */
public class Audio275066 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	// Context menu groups; the first three are also used as permission request codes.
	private final static int MENU_RINGTONE = 1;
	private final static int MENU_NOTIFICATION_SOUND = 2;
	private final static int MENU_ALARM_SOUND = 3;
	private final static int MENU_SHARE = 4;
	private final static int MENU_TRACK_INFO = 6;
	/**
	 * Group ids 11 to 19 are added only for downloadable tracks that are not live streams.
	 * onContextItemSelected switches on the group id and reads the playlist index from the item
	 * id, so the ids in this block must stay distinct from each other.
	 */
	private final static int MENU_CACHE_START = 11;
	private final static int MENU_CACHE_ENQUEUE = 12;
	private final static int MENU_CACHE_DEQUEUE = 13;
	private final static int MENU_PLAY = 14;
	private final static int MENU_PLAY_ALT = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_RESET_PROGRESS = 18;
	private final static int MENU_CACHE_DELETE = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult checks for it and then
	 * continues the stored ringtone request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs. onCreateDialog builds each one and onPrepareDialog fills it:
	 * preparing DIALOG_GETTING_METADATA starts the info fetch, and preparing DIALOG_TRACK_INFO
	 * copies the fetched fields into the view.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_METADATA = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private ServiceHelper serviceHelper;
	private static boolean sFirstRun = true;
	private static MivorioActivity.AdGate sActivityHelper = new MivorioActivity.AdGate();
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called and serviceBound only in
     * onServiceConnected. onStart checks both, so it does not bind a second time while a
     * connection is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Takes the return value of bindService, so it stays false when the bind could not be made and
     * the next onStart tries again.
     */
    private boolean cacheServiceBound;
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType cacheMode = PlayerType.STREAM;
	int trackIndex = -1;
	/**
	 * Index from the launch intent's AutoPlayTrack extra, -1 for none. refreshList or
	 * onServiceConnected, whichever first sees both a playlist and a service, uses it and sets it
	 * back to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeBlinkVisible = false;

	/**
	 * Ringtone request waiting on a permission step: the menu group, 1 to 3, and the playlist
	 * index. Both return to -1 once the request runs, is refused or the dialog is dismissed.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private boolean playFirstPending;
	/**
	 * True when the track resources call for expansion through the manager service. The list then
	 * arrives asynchronously and is saved on stop; otherwise onCreate builds it synchronously.
	 */
	private boolean playlistExpandable;

	/**
	 * Uri whose last metadata fetch came back empty; isNewHtml skips fetching it again. volatile
	 * makes a write from any thread visible to the UI thread. It survives recreation under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	private int barColor;
	// Color used for icons.
	private int iconColor = 0xdfffffff;
	// Color used for shuffle/repeat icons, for "off" states.
	private int indicatorColor = 0xdfffffff;

	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item. refreshInProgress
	 * records a spinner request made before refreshMenuItem existed, saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean retainingConfig;
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Content of the track info dialog, kept in fields so onPrepareDialog can fill the view again
	 * and onSaveInstanceState can carry it across recreation, together with the description's
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The running metadata fetch, if any. The progress dialog's cancel and onDestroy cancel it,
	 * and it is set back to null when a result or error arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is saved as GettingTrackInfo, so a recreated activity
	 * knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Last text passed to setTrackTitle, saved as StatusText and compared with the no-track text
	 * to decide whether the service's title may replace it.
	 */
	private String statusText;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Each tick flips currentTimeView between visible and invisible; timeBlinkVisible holds the
	 * state for the next tick.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Posts itself again one second later only while the service reports playing, so the loop ends
	 * one tick after a pause or stop. refreshPlaybackUi starts it; it does nothing while no
	 * seekBar is cached.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition gives -1 when there is no position, and the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				isProgressLoggingEnabled();
			}
		}
	};

	/**
	 * Inflates the controls stub, wires the buttons, restores saved state, then chooses how to get
	 * the playlist. If the manager is neither loading nor expanding, an expandable playlist is
	 * loaded from its saved file and a fixed one is built at once from the resource arrays. If the
	 * manager is busy, the playlist arrives later through the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio275066_activity_title);

		ViewStub ctrlStub = (ViewStub) findViewById(R.id.music_controls);
		if (ctrlStub != null) {
			ctrlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id its own layout gives it.
			ctrlStub.setInflatedId(View.NO_ID);
			// inflate() returns the inflated root; the stub is hidden if nothing came back.
			View controls = ctrlStub.inflate();
			if (controls == null) {
				ctrlStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached in fields, which updateControlButtons also fills
		// on demand. The other buttons are needed only here, to attach listeners.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // The layout must contain R.id.recycler, since setHasFixedSize is called without a null
        // check and later code also reads recyclerView unchecked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Local flag, separate from the field of the same name. It also becomes true when a fetch
		// was pending at save time, so a restore with the info dialog shown or still loading is
		// treated the same way.
		boolean showingTrackInfo;

		/*
		 * Restore saved state (if any).
		 */
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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
				// Shows the saved title at once; setTrackTitle also stores it back into
				// statusText.
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		// The fromNotification extra is read and its value discarded.
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// When the manager is busy, a request from an earlier instance is already running and its
		// broadcast will deliver the list.
		if (!Audio275066_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275066_track_types,
                    R.array.Audio275066_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is passed instead when the
				// activity is restored with the info dialog shown or its fetch pending, as either
				// flag then being true selects the second value.
				long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Not expandable: the playlist is built synchronously from the four resource
				// arrays, with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio275066/playlist_759186_712412_275066";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio275066_track_files,
                        R.array.Audio275066_track_titles,
                        R.array.Audio275066_track_descriptions,
                        R.array.Audio275066_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = this.getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is worked out again; on a restore the saved
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275066_track_types,
						R.array.Audio275066_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner now, or marks it pending until the menu exists.
			if (Audio275066_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 means no explicit text color, so the toolbar theme's text color is looked up.
		applyThemeColors(-1);
	}

	/**
	 * With textColor -1, iconColor becomes the toolbar theme's text color when that theme
	 * attribute resolves, and otherwise keeps its previous value. indicatorColor is then derived
	 * as the theme's inactive variant of iconColor and is used for the off states of shuffle and
	 * repeat. Colors go on as SRC_IN filters, so each icon keeps its own shape and takes the
	 * filter color.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
				iconColor = textColor;
			}
		} else {
			iconColor = textColor;
		}
		indicatorColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
	}

	/**
	 * -1 in either argument leaves that color unchanged. A bar color paints the controls'
	 * background, and the text color is passed on to the one-argument overload.
	 */
	@Override
	protected final void applyThemeColors(int barColor, int textColor) {
		if (barColor != -1) {
			this.barColor = barColor;
            // R.id.music_controls is the stub's id. Because the stub was inflated with NO_ID, this
            // lookup finds the controls only if the root of music_controls.xml carries that id
            // itself.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.barColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Binds AudioService unless a bind is done or pending, starts and binds AudioCacheService,
	 * registers the four local receivers that are not yet registered, then redraws the playback
	 * bar. Local broadcasts reach these receivers only from senders in the same process.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		cacheMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent(
					"com.mivorio.dev712412.app759186.audio.action.START", null,
					this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent(
					"com.mivorio.dev712412.app759186.AudioCache.action.START", null,
					this, AudioCacheService.class);
			startService(cacheIntent);
			// The flag stays false if the bind fails, so the next onStart tries again.
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// clears it, so repeated start and stop pairs never register one twice.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		// audioService can still be null here, before the connection completes. refreshPlaybackUi
		// then shows the idle bar, and onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	/**
	 * Runs on returning from the stopped state, only for an expandable playlist. An EXPANDED
	 * status from the manager starts a new expansion, a SAVED status reloads the file with the
	 * one-day limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275066_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the scroll position and current track so refreshList can scroll back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * retainingConfig is true from here until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters every receiver. Cached views are dropped
	 * so the next onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio275066_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding while only serviceBinding is set also drops a connection that has not
		// completed yet.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		// setTrackTitle and refreshPlaybackUi look these views up again when needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		// stopTimeBlink stops the blinker and shows the time again.
		stopTimeBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shuffle and repeat modes are stored in this named preferences file. The list position uses
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev712412.app759186.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved PLAYLIST_MODE name, SEQUENTIAL when absent, and maps it with valueOf, which
	 * throws IllegalArgumentException for a name that is not a ShuffleMode constant. The playlist,
	 * then the service, then SEQUENTIAL are used only when no mode came from preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences appState = getAppPrefs();
	    Playlist.ShuffleMode shuffleMode = null;
	    if (appState != null) {
	        shuffleMode = Playlist.ShuffleMode.valueOf(
	            appState.getString("PLAYLIST_MODE",
	            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences appState = getAppPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (appState != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				appState.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
	 * exists, also the player state name and current index. commit() writes synchronously, so the
	 * values are on disk before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
			SharedPreferences appState = this.getPreferences(Context.MODE_PRIVATE);
			if (appState != null) {
				SharedPreferences.Editor editor = appState.edit();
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

	/**
	 * Gives the manager a playlist built with only path, modes and owner set, through its static
	 * setter, then sends the four resource ids so the service fills it from the arrays and, with
	 * SAVE_AFTER_EXPANDING, saves it to Audio275066_playlist.json. The reply is PLAYLIST_EXPANDED,
	 * or ERROR with ERROR_EXPANDING status; both stop the spinner started by updateRefreshItem.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio275066_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio275066/playlist_759186_712412_275066";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = this.getClass().getName();
		// Set the internal playlist so the Service can expand it.
		Audio275066_PlaylistManager.setCurrentPlaylist(
				playlistExpander.build());

		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275066_track_files);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275066_track_titles);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275066_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275066_track_types);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275066_playlist.json");
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		updateRefreshItem();
	}

	/**
	 * Asks the manager to read Audio275066_playlist.json with the given age limit. The outcome
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.LOAD", null,
				this, Audio275066_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
				"Audio275066_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved row,
	 * then, when both playlist and service exist, plays the launch track or, if playFirstPending,
	 * track 0. Without a service these requests wait for onServiceConnected.
	 */
	private void refreshList() {
	    if (recyclerView == null) {
	        return;
        }
	    if (recyclerView.getAdapter() == null) {
		    AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio275066);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		SharedPreferences appState = getPreferences(Context.MODE_PRIVATE);
		if (appState != null) {
			int listIndex = appState.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
			    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
		        // && binds tighter than ||, so a stopped service always plays the track, and a
		        // paused one only when it holds a different playlist; a service that is playing is
		        // left alone. autoPlayTrack is used up either way.
		        if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
		            playTrack(autoPlayTrack);
		        }
				autoPlayTrack = -1;
			} else {
				// Nothing is pending, so the service is not touched.
				if (!playFirstPending) {
					return;
				}
			    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                    playTrack(0);
		        }
			}
			playFirstPending = false;
		}
	}

    /**
     * Publishes the activity's playlist through the manager's static current playlist, then asks
     * the service to write it to Audio275066_playlist.json. The static is set before startService
     * so it is in place when the request is handled.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.SAVE",
                null, this, Audio275066_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275066_playlist.json");
        Audio275066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Stops the blinker and forces the time visible, so a blink that ended in its hidden phase
	 * does not leave the label hidden. Does nothing before currentTimeView has been looked up.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * When the refresh item exists, it gets the progress view and the pending flag is cleared. Without
	 * the item, the flag is set so onCreateOptionsMenu() calls this again once the item exists.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Removes the spinner action view, which brings back the item's icon, and clears the pending
	 * flag so a later menu creation does not start the spinner again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isCacheRefreshNeeded() {
		return true;
	}

	private static boolean isProgressLoggingEnabled() {
		return false;
	}

	private static boolean isTitleUpdateEnabled() {
		return true;
	}

	/**
	 * Always false; onServiceConnected passes the result to setAutoPlay.
	 */
	private static boolean syncWithCache() {
		return false;
	}

	/**
	 * Returns false when there is no cache service or the path is null or empty; otherwise it
	 * checks that the file exists on disk: CacheItem.filePath is already the full path.
	 */
	private boolean cacheFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(filePath).exists();
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Looks the bar up again if onStop cleared it, then sets both bar and time label to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands newPlaylist to the service while keeping the track it is on. A null service playlist
	 * simply receives it; a service playlist that is not equal to this.playlist but the same by
	 * isSamePlaylist has its current index carried over; in both non-null cases the service's
	 * player state is copied into the list. A service holding some other playlist is left
	 * untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if the loaded item at that index is the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first with indexOf() and then with indexOfUri(). Example: the service
					// is at index 4 on "b.mp3" and the new list has "b.mp3" at index 2, so
					// newPlaylist gets index 2.
					if (servicePlaylistTrack == -1
							|| !AudioItem.areSame(newPlaylist.getItem(servicePlaylistTrack), audioService.getCurrentItem())) {
						// No matching current track, look up the Service's current item.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							servicePlaylistTrack = newPlaylist.indexOf(audioItem);
							if (servicePlaylistTrack == -1) {
								servicePlaylistTrack = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							servicePlaylistTrack = -1;
						}
					}
					// isValidIndex rules out the -1 of a failed lookup, so newPlaylist then keeps
					// its own index.
					if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
						newPlaylist.setCurrentIndex(servicePlaylistTrack);
					}
				}
				// The list's playerState follows the service; saveListPosition later stores its
				// name.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Rebuilds the bar from the service. Only while the service is on this activity's playlist
	 * does it enable seeking, take max and position from a prepared player, restart the one-second
	 * progress loop and attach the seek listener. Otherwise it shows the idle no-track look and
	 * redraws the rows. A layout without R.id.seekbar skips all of it.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no title view is
					// cached, nothing was shown yet, or the no-track text is showing, so a status
					// or error text set by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. It reacts only to user drags, seeks only
				// while this playlist is the service's, and moves the time label as long as a
				// service exists.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									final int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlaylistPlaying()) {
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
				updateControlButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControlButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			}
		}
	}

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE, after an explanation dialog when
     * the system suggests one, and lets onRequestPermissionsResult finish. With the permission
     * already held it sets the sound right away and clears the record. The request code is also
     * the menu group, 1 to 3, which selects the sound type.
     */
    private void requestRingtonePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        int perm = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks the system with the stored code; Cancel and any other button
                        // clear the pending record.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // We cannot do what was requested.
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission.
                            ActivityCompat.requestPermissions(
                                    Audio275066.this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            // We don't need to show an explanation, request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            // We'll get a callback through onRequestPermissionsResult.
            return;
        }
        // We have the permission, do what was originally requested.
        switch (requestCode) {
        case MENU_RINGTONE:
            setMediaAs(itemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case MENU_NOTIFICATION_SOUND:
            setMediaAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case MENU_ALARM_SOUND:
            setMediaAs(itemId, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Write-settings access is granted on a system settings screen rather than through a runtime
     * prompt. On OK that screen opens for this package, and onActivityResult runs
     * requestRingtonePermission again if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // We cannot do what was requested.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    // Request the permission; the result arrives in onActivityResult().
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

	/**
	 * Shows a toast and stops when external storage is not mounted, there is no playlist, the
	 * index is out of range, the item is a live stream, or a ringtone is asked for without
	 * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setMediaAs(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
									Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeRes;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
		return getString(typeRes);
	}

	/**
	 * True when the service is on this activity's playlist by isSamePlaylist, whether it is
	 * playing, paused or stopped. AudioServiceReceiver drops every player broadcast while this is
	 * false.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings grant to check, so the answer is true;
	 * from API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
	    boolean rtn = true;
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        rtn = Settings.System.canWrite(this);
	    }
	    return rtn;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only a phone type of PHONE_TYPE_NONE
	 * gives false, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275066_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return sActivityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument. A
     * back press or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lower-cases the type and appends _event, which gives audio_event.
     */
    private static String getAnalyticsEvent(){
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference before the
	 * superclass tears the activity down.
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
	 * Keeps or removes the share and refresh items by flag. With refresh kept, its item is stored
	 * in refreshMenuItem, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each time the menu opens, checks the shuffle and repeat options matching the stored modes,
	 * so changes made with the toolbar buttons show. Any shuffle mode other than SEQUENTIAL checks
	 * the on option.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int optionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(optionId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					optionId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					optionId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				menuItem = subMenu.findItem(optionId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share builds its text from the service while it is prepared, else from the list's current
	 * item, else from MenuActionHelper's title. Refresh saves the scroll position and starts an
	 * expansion. Repeat options fall through to the superclass only when there is no playlist;
	 * shuffle options always also reach it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn;
		switch (item.getItemId()) {
		case R.id.share: {
			String shareMsg = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareMsg = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				// A link item appends its uri after a space, or stands alone when there was no
				// title text.
				if (audioItem != null && audioItem.isLink()) {
					if (shareMsg.length() > 0) {
						shareMsg += " ";
					}
					shareMsg += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMsg = formatTrackLabel(playlist.getCurrentItem());
			}
			// Empty only when nothing above produced text; the fallback line wraps
			// MenuActionHelper's title for trackIndex.
			if (shareMsg.length() == 0) {
				String appName = MenuActionHelper.getTitle(this, trackIndex);
				shareMsg = getString(R.string.listening_to, appName);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
			startActivity(shareIntent);
			rtn = true;
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			rtn = true;
			break;
		case R.id.stop:
			// Stop goes to the service as its stop action intent rather than a direct call.
			if (audioService != null) {
				Intent playerIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(playerIntent);
			}
			rtn = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			rtn = super.onOptionsItemSelected(item);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			rtn = super.onOptionsItemSelected(item);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rtn = true;
			} else {
				rtn = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rtn = true;
			} else {
				rtn = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rtn = true;
			} else {
				rtn = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio275066_activity_title);
			Analytics.trackEvent("Audio", "Refresh",
					"Audio275066");
			Analytics.trackEvent("Audio", "Refresh", null);
			rtn = true;
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}
		return rtn;
	}

	/**
	 * Sets the mode on both the activity's and the service's playlists and saves it under
	 * PLAYLIST_MODE. Turning shuffle on shuffles the activity's list, and the service's list too
	 * unless hasSameOrder says it already matches; turning it off changes only the flag and keeps
	 * the present order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
		}
		updateShuffleIcon(mode);
		SharedPreferences appState = getAppPrefs();
		if (appState != null) {
			SharedPreferences.Editor editor = appState.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses iconColor. SEQUENTIAL and any other value reset
	 * the drawable and use the inactive indicatorColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode rather than by editing its
	 * playlist. The mode is also set on the activity's list and saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences appState = getAppPrefs();
		if (appState != null) {
			SharedPreferences.Editor editor = appState.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in iconColor,
	 * while OFF and any other value use indicatorColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends a web uri after a
	 * space, and wraps the result in R.string.listening_to. Title "Song" with album "LP" and
	 * artist "Band" gives "Song (LP, Band)"; with only artist "Band" it gives "Song (Band)".
	 * Without a title the uri alone is used, and a null item yields an empty string, which is not
	 * wrapped, so callers can fall back.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String msg = "";
		String label;
		if (audioItem != null) {
			label = audioItem.title;
			if (label != null && label.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ((hasAlbum || hasArtist || hasYear)) {
					// Long title.
					msg = label.concat(" (");
					// Only year "1999" gives "Song (1999)", and artist "Band" with year "1999"
					// gives "Song (Band, 1999)".
					if (hasAlbum) {
						msg = msg.concat(album);
						if (hasArtist) {
							msg = msg.concat(", ").concat(artist);
						}
						if (hasYear) {
							msg = msg.concat(", ").concat(year);
						}
					} else {
						if (hasArtist) {
							msg = msg.concat(artist);
							if (hasYear) {
								msg = msg.concat(", ").concat(year);
							}
						} else if (hasYear) {
							msg = msg.concat(year);
						}
					}
					msg = msg.concat(")");
				} else {
					// Short title.
					msg = label;
				}
				if (audioItem.isLink()) {
					if (msg.length() > 0) {
						msg = msg.concat(" ");
					}
					msg = msg.concat(audioItem.uri);
				}
			} else {
				label = audioItem.uri;
				if (label != null && label.length() > 0) {
					msg = audioItem.uri;
				}
			}
		}
		if (msg.length() > 0) {
			msg = getString(R.string.listening_to, msg);
		}
		return msg;
	}

	/**
	 * Each entry carries the playlist index as its item id and the action as its group id, which
	 * is how onContextItemSelected recovers both. The track info entry needs a non-null item, and
	 * the ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				AudioItem selectedItem = audioItem;
				menu.setHeaderTitle(selectedItem.title);
				menu.add(MENU_TRACK_INFO, itemIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
		        menu.add(MENU_RINGTONE, itemIndex, Menu.NONE,
		                R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
		        menu.add(MENU_NOTIFICATION_SOUND, itemIndex, Menu.NONE,
	                    R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
		        menu.add(MENU_ALARM_SOUND, itemIndex, Menu.NONE,
	                    R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
	            menu.add(MENU_SHARE, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
			}
			// A downloadable track offers what its cache state allows: cancel while it downloads,
			// the player's controls while it is the current track, else play/delete or download.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// Without a bound cache service, the state comes from CacheItem.empty().
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				// True when this row is the service's current track on this same playlist.
				boolean current = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex);
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_CACHE_DEQUEUE, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
					if (audioService.isPaused()) {
						menu.add(MENU_PLAY_ALT, itemIndex, Menu.NONE, R.string.audio_context_menu_resume);
					} else {
						menu.add(MENU_PAUSE, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}
					menu.add(MENU_STOP, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
					menu.add(MENU_RESET_PROGRESS, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
				} else if (cacheItem.cached) {
					menu.add(MENU_PLAY, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
					menu.add(MENU_CACHE_DELETE, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(MENU_CACHE_START, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_CACHE_ENQUEUE, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the shown text instead of queuing separate
	 * toasts. Null or empty text is ignored.
	 */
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

	/**
	 * Looks the label up once and caches it; onStop clears the title view and seek bar but not
	 * this one.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Return from the write-settings screen. If access is now granted and a request is pending, it
	 * continues into the storage permission step; otherwise the pending request is dropped. The
	 * grant is read with canWriteSettings, not from resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
		    if (canWriteSettings()) {
		        if (pendingRequestCode != -1 && pendingItemId != -1) {
		            requestRingtonePermission(pendingRequestCode, pendingItemId);
		        }
		    } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Request codes 1 to 3 are the menu groups, so each maps to its sound type. An empty
     * grantResults, which the system sends when a request is interrupted, counts as denied. The
     * pending record is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Moves the list's current index, hands the list to the service with retries reset and auto
     * play off, and starts the play action for that index. If the service is not bound yet it
     * binds with the same intent and returns; otherwise the bar is redrawn. With no adapter item
     * at that index, or no service, only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
            this.startService(playerIntent);

            // Ensure the title is refreshed even if already the same.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows pause while playing and play otherwise, but playing counts only while the service is
     * on this activity's playlist, so playback of another list shows the play button here.
     */
    private void updateControlButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
	 * Play hands the activity's playlist to the service and plays its current index, or 0 without
	 * a playlist. Prev and next go through the service only while it is on this playlist;
	 * otherwise they move the list's own index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		Intent playerIntent = null;
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					playerIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
					getAnalyticsEvent();
					getString(R.string.Audio275066_activity_title);
					Analytics.trackEvent("Audio", "Play",
							"Audio275066");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					playerIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(playerIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					playerIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(playerIntent);
				}
				break;
			case R.id.prev:
				if (isPlaylistPlaying()) {
					playerIntent = new Intent(
							audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(playerIntent);
				} else if (playlist != null) {
					playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
		            	adapter.notifyDataSetChanged();
	                }
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					playerIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(playerIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
		            	adapter.notifyDataSetChanged();
	                }
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so the button switches it to
				// SEQUENTIAL.
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist.ShuffleMode newShuffleMode =
						oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								Playlist.ShuffleMode.SHUFFLE :
									Playlist.ShuffleMode.SEQUENTIAL;
				int strResId = newShuffleMode == Playlist.ShuffleMode.SHUFFLE ?
						R.string.audio_shuffle_is_on :
							R.string.audio_shuffle_is_off;
				setShuffleMode(newShuffleMode, getString(strResId));
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (oldRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
	    if (position < 0) {
	        return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio275066_activity_title);
        Analytics.trackEvent("Audio", "Play",
                "Audio275066");
    }

	/**
	 * Reads the playlist index from the item id and the action from the group id set in
	 * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass; every
	 * handled group returns true, even when its checks leave it doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) {
			// Not one of ours.
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case MENU_SHARE:
			if (shareMenuEnabled) {
				// Share the selected item.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						String shareMsg = formatTrackLabel(selectedItem);
						if (shareMsg.length() == 0) {
							String appName = MenuActionHelper.getTitle(this, trackIndex);
							shareMsg = getString(R.string.listening_to, appName);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_METADATA);
				}
			}
			break;
		case MENU_RINGTONE:
		    if (ringtoneMenuEnabled) {
	            // Write-settings access is checked first; the storage permission step follows,
	            // either directly or after the settings screen returns.
	            if (canWriteSettings()) {
	                requestRingtonePermission(MENU_RINGTONE, itemIndex);
	            } else {
	                requestWriteSettingsPermission(MENU_RINGTONE, itemIndex);
	            }
		    }
			break;
		case MENU_NOTIFICATION_SOUND:
		    if (notificationMenuEnabled) {
	            if (canWriteSettings()) {
	                requestRingtonePermission(MENU_NOTIFICATION_SOUND, itemIndex);
	            } else {
	                requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, itemIndex);
	            }
		    }
			break;
		case MENU_ALARM_SOUND:
		    if (alarmMenuEnabled) {
	            if (canWriteSettings()) {
	                requestRingtonePermission(MENU_ALARM_SOUND, itemIndex);
	            } else {
	                requestWriteSettingsPermission(MENU_ALARM_SOUND, itemIndex);
	            }
		    }
			break;
		// With a bound cache service the download is queued directly; otherwise the same request
		// goes out as a DOWNLOAD intent with AUTOPLAY false, which also starts the service.
		case MENU_CACHE_ENQUEUE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
			        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
			                audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
							startService(intent);
						}
			        }
				}
			}
			break;
		}
		case MENU_CACHE_DEQUEUE: {
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
	                audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		// Builds a PendingIntent for AudioService's PLAY action carrying the index, playlist id,
		// manager prefix, title and a nested PendingIntent that reloads the saved playlist, and
		// hands it to the cache service with the download. Each PendingIntent gets a new request
		// code from IdGenerator, so it does not match, and so reuse, an earlier one built from an
		// equal intent.
		case MENU_CACHE_START: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
			        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			            PendingIntent resultIntent = null;
            			int requestCode = IdGenerator.next();
						// Play this item once the download has started.
            			Playlist currentPlaylist = playlist;
            			String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
			                    "com.mivorio.dev712412.app759186.audio.action.PLAY",
			                    null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
                                itemIndex);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio275066_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE",
									trackTitle);
						}
						Intent loadIntent = Audio275066_PlaylistManager.createLoadIntent(this, "Audio275066_playlist.json");
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
	                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        resultIntent = PendingIntent.getService(
			                    this, requestCode,
			                    playIntent, 0);
                        if (resultIntent != null) {
                			if (audioCacheService != null) {
				                audioCacheService.startDownload(
				                		audioItem.uri,
				                        false,
				                        true,
				                        resultIntent);
                			} else {
	            				// Without a bound cache service, the same PendingIntent travels as
	            				// AUTOPLAY_INTENT with AUTOPLAY true.
	            				Intent intent = new Intent(
	        							"com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
	        							null, getApplicationContext(), AudioCacheService.class);
	        					intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
	        					intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
	        					intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", resultIntent);
	        					startService(intent);
                			}
                			getAnalyticsEvent();
                			getString(R.string.Audio275066_activity_title);
                			Analytics.trackEvent("Audio", "Play", "Audio275066");
                        } else {
		                	Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
			        }
				}
			}
			break;
		}
		case MENU_PLAY:
		case MENU_PLAY_ALT:
			playTrack(itemIndex);
			getAnalyticsEvent();
			getString(R.string.Audio275066_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio275066");
			break;
		case MENU_PAUSE:
		    // Pause and stop act only when the row is the current track of the service's playlist,
		    // so a stale menu cannot pause another list.
		    if (audioService != null && playlist != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (playlistPlaying && playlist.isCurrentIndex(itemIndex)) {
        			audioService.retryCount = 0;
        			audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
		        }
		    }
			break;
		case MENU_STOP:
            if (audioService != null && playlist != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistPlaying && playlist.isCurrentIndex(itemIndex)) {
        			audioService.retryCount = 0;
        			audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
			break;
		// Seeks to 0 when the row is the service's current track, and sets the stored progress in
		// the cache to 0; either step makes the rows redraw.
		case MENU_RESET_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playlistTrack = false;
                if (playlistPlaying && playlist.isCurrentIndex(itemIndex)) {
                    playlistTrack = true;
                }
                if (playlistTrack) {
        			audioService.retryCount = 0;
        			audioService.setAutoPlay(false);
        			audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                    playlistTrack = true;
                }
                if (playlistTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
			break;
		// Like the download entries, the delete goes straight to a bound cache service or
		// otherwise as a DELETE intent that also starts it.
		case MENU_CACHE_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
			            audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides the heading,
	 * line and text of any empty one, then restores the description scroll. For the progress
	 * dialog, starts the fetch that fits the item: a live stream's address unless it failed last
	 * time, an asset opened from the playlist folder, otherwise a local file read through
	 * LocalTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the dialog has laid out its content; a scroll
							// made before layout would be limited to a content height of zero.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_METADATA) {
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// An address whose last fetch gave empty metadata is not fetched again, and
					// the dialog shows item data only.
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
							@Override
							public void done(TrackMetadata2 metadata, String html) {
								// An empty result records the item's uri in lastBadHtml before the
								// dialog is shown.
								if (metadata == TrackMetadata2.empty()) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void progress(TrackMetadata tags) {
							}

							@Override
							public void canceled() {
							}

							@Override
							public void error(String errorMessage) {
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(streamCallback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] {audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					return;
				}
				pendingTrackItem = audioItem;
				TrackInfoTask.Listener fileCallback = new TrackInfoListener(audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
					trackInfoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins a non-empty folder and the uri: folder "music" with
						// uri "a.mp3" gives "music/a.mp3", and no folder gives "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws an IOException, for example for a missing asset; the catch
						// then clears the fetch state and shows the dialog with item data only.
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, TrackMetadata2.empty());
								}
							});
						}
						return;
					}
				}
				LocalTrackInfoTask localTask = new LocalTrackInfoTask(fileCallback);
				trackInfoTask = localTask;
				localTask.execute(new String[] {audioItem.uri});
				return;
			}
			// No pending item: the progress dialog is removed in a posted runnable, after this
			// preparation has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_METADATA);
					}
				});
			}
			Analytics.trackEvent("Audio",
					"Show Track Info",
					"Error (AudioItem null)");
		}
	}

	/**
	 * Each managed dialog is created once. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog while a fetch runs cancels the task and
	 * removes the dialog so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.audio_context_menu_track_info)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int which) {
	                	showingTrackInfo = false;
	                }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
					public void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
	                }
	            }).create();
			break;
		case DIALOG_GETTING_METADATA:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
					public void onCancel(DialogInterface dialog) {
                		if (trackInfoTask != null) {
                			trackInfoTask.cancel(true);
                			trackInfoTask = null;
                			pendingTrackItem = null;
                    		removeDialog(DIALOG_GETTING_METADATA);
                		}
					}
            });
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * False for null and for the uri that last gave empty metadata. A newer failure replaces the
	 * stored uri, so only the latest bad address is remembered.
	 */
	private boolean isNewHtml(String htmlUri) {
		return htmlUri != null && !htmlUri.equals(lastBadHtml);
	}

	/**
	 * With real metadata the title becomes the item title, a blank line and the song title, for
	 * example "Radio" and "Tune" give "Radio", an empty line, then "Tune", and the second block
	 * lists online status, listeners, peak, maximum and bitrate one per line; status 0 reads as
	 * offline. Otherwise only the item title and description are kept. Artist, album and year are
	 * set to empty in both cases.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String sep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + sep + sep + metadata.getSongTitle() : audioItem.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(sep)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(sep)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(sep)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Receives what a track info task read: a stream's 7.html figures through done(), the tags of
	 * an asset or file through progress(), a failure through error().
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

		/**
		 * Switches dialogs at once rather than posting as showTrackInfo does. A null result leaves
		 * artist, album and year empty.
		 */
		@Override
		public void progress(TrackMetadata metadata) {
			removeDialog(DIALOG_GETTING_METADATA);
			trackInfoTask = null;
			pendingTrackItem = null;
			trackInfoTitle = item.title;
			if (metadata != null) {
				trackInfoArtist = metadata.artist;
				trackInfoAlbum = metadata.album;
				trackInfoYear = metadata.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}

		@Override
		public void canceled() {
		}

		/**
		 * Clears the fetch state and closes the progress dialog; no info dialog opens, only a
		 * toast.
		 */
		@Override
		public void error(String errorMessage) {
			trackInfoTask = null;
			pendingTrackItem = null;
			removeDialog(DIALOG_GETTING_METADATA);
			Toast.makeText(Audio275066.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the fetch state immediately. The posted step swaps the progress dialog for the info
	 * dialog, fills the fields through setTrackInfo and sets the description scroll back to the
	 * top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		// Make sure we're on the UI thread before showing the dialog.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
			        removeDialog(DIALOG_GETTING_METADATA);
			        setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
		            showingTrackInfo = true;
		            showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Audio",
							"Show Track Info",
							isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the activity's, takes
	 * the stored repeat and shuffle modes and goes to the service, the list and the cache sync;
	 * after a load it is also saved back and the bar redrawn, after an expansion the spinner
	 * stops. A failed load starts an expansion, and an ERROR with ERROR_EXPANDING status stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the Service is playing a different playlist.
				boolean playlistPlaying =
	                    audioService != null
				        && (audioService.getPlaylist() == null
	                    || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes replace whatever the loaded file holds.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio275066_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					syncCache();
					updateModeIcons();
			        savePlaylistFile();
	                if (playlistPlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.retryCount = 0;
	                }
	                isCacheRefreshNeeded();
					refreshPlaybackUi();
					isProgressLoggingEnabled();
	                // A paused service starts the time blink, as onServiceConnected does.
	                if (audioService != null && isPlaylistPlaying()
	                		&& audioService.getState() == AudioService.PlaybackState.Paused) {
	                    startTimeBlink();
	                }
	                syncWithCache();
				}
				return;
			}
			if ("com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying =
	                    audioService != null
				        && (audioService.getPlaylist() == null
	                    || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio275066_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					syncCache();
					updateModeIcons();
	                if (playlistPlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.retryCount = 0;
	                }
	                syncWithCache();
				}
				stopRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs no handling. ERROR is told apart by its STATUS extra, and
			// valueOf throws for a name that is not a PlaylistStatus constant.
			if (!"com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Saves the pending fetch item, the last bad address, the info dialog's content, the refresh
	 * flags and the title, all read back in onCreate under the same keys. The scroll offset is
	 * taken from the live view only while the dialog is shown; onCreate reads 0 when it is absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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

	/**
	 * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
	 * error that carries a message is shown: a failed download's message comes in FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncWithCache();
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
				syncCache();
			} else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
				// With no message but a file name, the message names the file; with neither,
				// nothing is shown.
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275066.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Drops every player broadcast unless the service is on this activity's playlist. State
	 * changes set buttons, bar, title and time blink and then redraw the rows; position updates
	 * move the bar; text changes replace the title; an ERROR with a message shows it as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				// Ignore if the track is not part of this activity's playlist.
			    return;
			} else if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
	            // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
	            // name IllegalArgumentException.
	            switch (AudioService.PlaybackState.valueOf(stateName)) {
	            case Preparing:
		            if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
		            }
	            	updateControlButtons(true);
				    stopTimeBlink();
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setCurrentTime("0:00");
                    break;
	            // Stopped blanks a real title but leaves the no-track text in place.
	            case Stopped:
	            	resetSeekBar();
	            	updateControlButtons(false);
				    stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle("");
					}
	                break;
	            case Playing:
	            	isCacheRefreshNeeded();
					refreshPlaybackUi();
	            	updateControlButtons(true);
				    stopTimeBlink();
	                break;
	            // While paused the elapsed time blinks until the next state change stops it.
	            case Paused:
	            	updateControlButtons(false);
	            	startTimeBlink();
	                break;
	            default:
                    break;
	            }
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				// The bar moves only while a seekBar is cached; after onStop it stays null until
				// refreshPlaybackUi looks it up again.
				if (seekBar != null) {
					int mseconds = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(mseconds);
					setCurrentTime(TimeFormatter.format(mseconds));
					return;
				}
				isProgressLoggingEnabled();
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isTitleUpdateEnabled();
    			String nowPlayingText =
    					intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is replaced by the no-track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// Keep the title cleared while stopped.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
	            String error = intent.getStringExtra(
	                    "com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
	            if (error != null) {
	            	setTrackTitle(error);
	            }
			}
		}
	}

	/**
	 * On connecting, takes the service from the binder, redraws the bar, then reconciles
	 * playlists. A service holding the same non-empty playlist has its object adopted by the
	 * activity; a service holding none or an empty one receives the activity's; a service on a
	 * different playlist is left alone. Pending auto play is handled next, and the mode icons are
	 * refreshed.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			isProgressLoggingEnabled();
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist ID, so we take the Service's copy.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(syncWithCache());
						syncWithCache();
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							// The adapter then shows the very object the service plays from.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(syncWithCache());
				}
				syncWithCache();
				// autoPlayTrack takes precedence over playFirstPending, and both are consumed.
				// As in refreshList(), the track plays only when the service is idle, or paused on
				// another playlist.
				if (autoPlayTrack >= 0) {
				    if (audioService.isStopped() || audioService.isPaused()
				            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
				        playTrack(autoPlayTrack);
				    }
					autoPlayTrack = -1;
					playFirstPending = false;
	            } else if (playFirstPending) {
	                playTrack(0);
					playFirstPending = false;
	            }
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is pointed at audio_cache.dat and loadAndMerge is called with
	 * Audio275066_cache.dat; syncCache then checks each list entry against the files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275066_cache.dat");
			syncWithCache();
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			serviceHelper = null;
			syncWithCache();
		}
	};

	/**
	 * Background pass that keeps cache entries in step with disk and player. A cached flag is
	 * cleared when its file is gone, a DOWNLOADED entry becomes cached or NONE by whether its file
	 * exists, and, with a service, QUEUED entries are queued again while NetworkState.isWifi() is
	 * true, the current track is marked STREAMING, PLAYING or PAUSED, and other rows marked
	 * playing become STOPPED. The result is true when something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute(). doInBackground runs on a worker thread and copies the owner's
		 * fields into locals once at the start.
		 */
		Audio275066 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			AudioCacheService ownerCache = owner.audioCacheService;
			AudioService ownerService = owner.audioService;
			boolean rtn = false;
			if (ownerPlaylist != null && ownerCache != null) {
				boolean hasWifi = NetworkState.isWifi();
				boolean canDownload = NetworkState.isWifi();
		        if (ownerService != null) {
		            boolean syncCurrent = ownerPlaylist.isSamePlaylist(
		                    ownerService.getPlaylist());
		            // When the service is on another playlist, syncCurrent is false and no row is
		            // treated as current.
		            AudioItem currTrack = syncCurrent ? ownerService.getCurrentItem() : AudioItem.empty();
					int size = ownerPlaylist.size();
					// isCancelled is checked for every item, so cancel(true) from syncCache or
					// onStop ends the pass early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = ownerPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currTrack);
						if (ownerCache.hasEntry(fromUri)) {
							CacheItem item = ownerCache.getCacheItem(fromUri);
							if (item.cached) {
								// A cached entry stays cached only while its file still exists;
								// otherwise its flag is cleared.
								if (!owner.cacheFileExists(item.filePath)) {
									ownerCache.setItemFlag(fromUri, false);
									rtn = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (owner.cacheFileExists(item.filePath)) {
									ownerCache.setItemFlag(fromUri, true);
								} else {
									ownerCache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								rtn = true;
							}
							CacheItem.CacheState state = item.state;
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								// Re-enqueue and let the Service figure out if it is running.
				                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									ownerCache.enqueueDownload(audioItem.uri);
				                }
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!syncCurrent || !isCurrent)) {
								ownerCache.setItemStatus(fromUri,
										CacheItem.CacheState.STOPPED);
								rtn = true;
							}
						}
						if (syncCurrent && isCurrent) {
						    if (ownerService.isPlaying()) {
						        if (ownerService.isStreaming()) {
			                        ownerCache.setItemStatus(fromUri,
			                                CacheItem.CacheState.STREAMING);
						        } else {
			                        ownerCache.setItemStatus(fromUri,
			                                CacheItem.CacheState.PLAYING);
						        }
		                        rtn = true;
						    } else if (ownerService.isPaused()) {
		                        ownerCache.setItemStatus(fromUri,
		                                CacheItem.CacheState.PAUSED);
		                        rtn = true;
		                    }
						}
					}
		        } else {
					int size = ownerPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = ownerPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						if (ownerCache.hasEntry(fromUri)) {
							CacheItem item = ownerCache.getCacheItem(fromUri);
							if (item.cached) {
								if (owner.cacheFileExists(item.filePath)) {
									continue;
								}
								ownerCache.setItemFlag(fromUri, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (owner.cacheFileExists(item.filePath)) {
									ownerCache.setItemFlag(fromUri, true);
								} else {
									ownerCache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							rtn = true;
						}
					}
		        }
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return rtn;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean rtn = ((Boolean)result).booleanValue();
			// Refresh the list if anything changed.
			if (!isCancelled()
					&& rtn && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}
}
